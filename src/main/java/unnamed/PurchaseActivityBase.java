/*
 * A base activity for buying. It lays out the activation view, wires four buttons to the billing
 * client and reports a failed purchase with a toast. Each button looks up its product id when
 * clicked, so ids changed after onCreate still apply. onResume starts the billing connection
 * whenever billing exists but is not connected.
 */
package unnamed;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.talvenix.running.R;

/**
 * A purchase screen: the benefits a subclass adds, and buttons that buy the one-time products
 * (sku, skuPro) or the subscriptions. The subclass sets the product ids before super.onCreate and
 * the billing connection after it.
 */
public abstract class PurchaseActivityBase extends ThemedActivity implements BillingEvents.Listener {
    public String sku;
    public String skuPro;
    public String skuSubscription1;
    public String skuSubscription2;
    /**
     * Set by the subclass after super.onCreate; while it is null, the buttons do nothing and no
     * connection starts.
     */
    public AppBilling billing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow is handled in onOptionsItemSelected, where it finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.activate);
        // The last argument indexes the skus array built on click: 0 is sku, 1 is skuPro, and 2
        // and 3 are the subscriptions.
        bindBuyButton(R.id.buy, "inapp", 0);
        bindBuyButton(R.id.buy_pro, "inapp", 1);
        bindBuyButton(R.id.subscribe_1, "subs", 2);
        bindBuyButton(R.id.subscribe_2, "subs", 3);
    }

    private void bindBuyButton(int id, final String type, final int product) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built anew on every click, so the product ids are read at that moment rather
                // than when the button was bound.
                String[] skus = {sku, skuPro, skuSubscription1, skuSubscription2};
                if (billing != null)
                    billing.client.launchBillingFlow(PurchaseActivityBase.this, skus[product]);
            }
        });
    }

    /**
     * Each call appends one more line below the earlier ones in R.id.benefits_list.
     */
    public void addBenefit(int textResId) {
        TextView benefit = new TextView(this);
        benefit.setText(textResId);
        ((LinearLayout) findViewById(R.id.benefits_list)).addView(benefit);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so a client that is not connected gets a new connection attempt
        // each time the screen returns.
        if (billing != null && !billing.connected)
            billing.client.startConnection(new ConnectionCallback(billing, new BillingQuery(billing, "inapp", (byte) 2)));
    }

    /**
     * Does nothing with product details; a subclass may override this.
     */
    @Override
    public void onProductDetails(ProductInfo skuDetails) {
    }

    @Override
    public void onPurchaseError(String sku) {
        // Every failed purchase shows the same long toast, whatever the product.
        Toast.makeText(this, R.string.purchase_error, Toast.LENGTH_LONG).show();
    }

    /**
     * Empty here, so a subclass must override this to react to purchase changes.
     */
    @Override
    public void onPurchasesUpdated() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
