// Stands in for the app's Parse cloud code: the functions that the app calls by name
// (ParseManager: likePost, unlikePost, follow, unfollow; SettingsCloudFragment: deleteAccount),
// written from those callers only. The caller is the signed-in user of the request.
const master = { useMasterKey: true };

function caller(request) {
  if (!request.user)
    throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'Not signed in');
  return request.user;
}

async function postOf(request) {
  return new Parse.Query('Post').get(request.params.postId, master);
}

function likesOf(user, post) {
  return new Parse.Query('Like').equalTo('user', user).equalTo('post', post);
}

// {postId} -> the Post with its new likes_count; one Like per user and post.
Parse.Cloud.define('likePost', async request => {
  const user = caller(request);
  const post = await postOf(request);
  if (!(await likesOf(user, post).first(master))) {
    const like = new Parse.Object('Like');
    like.set({ user, post });
    like.setACL(new Parse.ACL(user));
    await like.save(null, master);
    post.increment('likes_count');
    await post.save(null, master);
  }
  return post;
});

// {postId} -> the Post with its new likes_count.
Parse.Cloud.define('unlikePost', async request => {
  const user = caller(request);
  const post = await postOf(request);
  const likes = await likesOf(user, post).find(master);
  if (likes.length) {
    await Parse.Object.destroyAll(likes, master);
    post.increment('likes_count', -likes.length);
    await post.save(null, master);
  }
  return post;
});

// {userId}: the caller's "following" relation and the other user's "followers" relation, with
// following_count and followers_count counted again from them.
async function setFollowing(request, add) {
  const user = caller(request);
  const other = await new Parse.Query(Parse.User).get(request.params.userId, master);
  if (add) {
    user.relation('following').add(other);
    other.relation('followers').add(user);
  } else {
    user.relation('following').remove(other);
    other.relation('followers').remove(user);
  }
  await Parse.Object.saveAll([user, other], master);
  user.set('following_count', await user.relation('following').query().count(master));
  other.set('followers_count', await other.relation('followers').query().count(master));
  await Parse.Object.saveAll([user, other], master);
  return true;
}

Parse.Cloud.define('follow', request => setFollowing(request, true));
Parse.Cloud.define('unfollow', request => setFollowing(request, false));

// {}: removes the caller's objects of every class that the app writes, then the caller.
Parse.Cloud.define('deleteAccount', async request => {
  const user = caller(request);
  for (const className of ['Like', 'Comment', 'Post', 'Prefs', 'Workout2', 'SV2', 'Globals']) {
    const objects = await new Parse.Query(className).equalTo('user', user).limit(10000).find(master);
    await Parse.Object.destroyAll(objects, master);
  }
  await user.destroy(master);
  return true;
});
