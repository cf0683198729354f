/*
 * Shows the payment screen for a plan chosen on the plan list. onCreate reads the plan id, name
 * and formatted price from the launching Intent's extras, then initView writes the name and price
 * into two text views. The pay button only shows an error toast, and the close icon finishes the
 * screen with a slide animation. The extras must be read before initView runs, because initView
 * reads the name and price fields.
 */
package com.jalteren.meudorama.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalteren.meudorama.Provider.PrefManager;
import com.jalteren.meudorama.R;

import es.dmoral.toasty.Toasty;

public class StripeActivity extends AppCompatActivity {

    private int plan_id;
    private String name;
    private String price;

    private TextView text_view_activity_stripe_payment_plan;
    private TextView text_view_activity_stripe_payment_price;
    private RelativeLayout relative_layout_loading;
    private ProgressDialog dialog_progress;

    private Button payButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stripe);

        // getExtras() returns null when the launching Intent carries no extras, so this screen
        // relies on being started with the "plan", "name" and "price" keys that
        // SubscriptionActivity.onPlanSelected puts.
        Bundle extras = getIntent().getExtras();

        // getInt gives 0 when the "plan" key is absent.
        this.plan_id = extras.getInt("plan");
        // The price arrives already formatted for display, for example "R$ 19,90", so it is shown
        // as text and never parsed.
        this.price = extras.getString("price");
        this.name = extras.getString("name");

        initView();

        payButton = findViewById(R.id.payButton);

        payButton.setOnClickListener(v -> {
            Toasty.error(StripeActivity.this, "Pagamento com Stripe está temporariamente indisponível", Toast.LENGTH_SHORT).show();
        });
        
        ImageView imageView_close = findViewById(R.id.imageView_close);
        imageView_close.setOnClickListener(v -> {
            finish();
            // Called right after finish() so the slide animations replace the default exit
            // transition.
            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
        });

    }

    private void initView() {

        text_view_activity_stripe_payment_plan = findViewById(R.id.text_view_activity_stripe_payment_plan);
        text_view_activity_stripe_payment_price = findViewById(R.id.text_view_activity_stripe_payment_price);

        text_view_activity_stripe_payment_plan.setText(this.name);
        text_view_activity_stripe_payment_price.setText(this.price);


        relative_layout_loading = findViewById(R.id.relative_layout_loading);

        PrefManager prefManager = new PrefManager(this.getApplicationContext());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void submit(int id){
    }


}
