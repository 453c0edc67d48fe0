/*
 * Shows the price and description passed in the launching intent's extras and lets the user choose
 * between the alipay and wxpay rows. The pay button maps this screen's own charge-type values to
 * the Pay constants and calls payWithType with this activity, which OtherPayManager keeps so it
 * can finish the screen or show messages on it. Both the back arrow and system back report a
 * cancel and close the screen.
 */
package com.albedor.sdk.module.billing.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.albedor.sdk.Pay;
import com.albedor.sdk.R;
import com.albedor.sdk.module.billing.OtherPayManager;

public class CashierActivity extends AppCompatActivity {
    /**
     * Selection values used only inside this screen. onPayClick translates them to the Pay
     * constants.
     */
    private final int ChargeTypeAlipay = 1;
    private final int ChargeTypeWxpay = 2;

    private TextView m_price;
    private TextView m_desc;

    private ImageView m_alipayCheck;
    private ImageView m_wxpayCheck;

    private ImageView m_backBtn;
    private Button m_btn;

    private View m_alipayView;
    private View m_wxpayView;

    private int curChargeType = ChargeTypeAlipay;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cashier);
        // initUI must come first, because init attaches listeners to the views it looks up and
        // writes text into them.
        initUI();
        init();
    }

    private void initUI() {
        m_alipayCheck = findViewById(R.id.alipay_check);
        m_wxpayCheck = findViewById(R.id.wxpay_check);

        m_price = findViewById(R.id.price);
        m_desc = findViewById(R.id.desc);

        m_btn = findViewById(R.id.btn_pay);
        m_backBtn = findViewById(R.id.back);

        m_alipayView = findViewById(R.id.view_alipay_btn);
        m_wxpayView = findViewById(R.id.view_wxpay_btn);

    }

    private void init() {
        // Alipay starts selected, matching the initial curChargeType, so the check icons show that
        // choice from the start.
        setChargeType(ChargeTypeAlipay);

        /*********************************button click listener*****************************************************************************/
        m_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPayClick();
            }
        });

        //back btn click
        m_backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancel();
            }
        });

        m_alipayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setChargeType(ChargeTypeAlipay);
            }
        });

        m_wxpayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setChargeType(ChargeTypeWxpay);
            }
        });

        //get intent parameters
        Bundle bundle = this.getIntent().getExtras();
        // Without extras, the price and description views keep their layout defaults.
        if (bundle != null) {
            String price=bundle.getString("price");
            String desc=bundle.getString("desc");

            m_price.setText(price);
            m_desc.setText(desc);
        }
    }

    /**
     * Stores the selection and redraws both check icons. A value matching neither case leaves the
     * icons as they were.
     */
    private void setChargeType(int chargeType) {
        if (curChargeType != chargeType) {
            curChargeType = chargeType;
        }

        switch (curChargeType) {
            case ChargeTypeAlipay:
                m_alipayCheck.setImageResource(R.drawable.checked);
                m_wxpayCheck.setImageResource(R.drawable.unchecked);
                break;

            case ChargeTypeWxpay:
                m_alipayCheck.setImageResource(R.drawable.unchecked);
                m_wxpayCheck.setImageResource(R.drawable.checked);
                break;

            default:
                break;
        }
    }

    private void onPayClick() {
        // Stays PAY_TYPE_UNKNOWN if curChargeType matches neither case, and payWithType then does
        // nothing.
        int payType = Pay.PAY_TYPE_UNKNOWN; //0: none, 2: alipay, 3: wxpay

        switch (curChargeType) {
            case ChargeTypeAlipay:
                payType = Pay.PAY_TYPE_ALIPAY;
                break;

            case ChargeTypeWxpay:
                payType = Pay.PAY_TYPE_WXPAY;
                break;

            default:
                break;
        }

        //pay
        OtherPayManager.getInstance().payWithType(payType, this);
    }

    @Override
    public void onBackPressed() {
        // The superclass call already finishes the activity. onCancel then tells OtherPayManager
        // to report the cancel to its listener.
        super.onBackPressed();
        onCancel();
    }

    /**
     * Shared by the back arrow and system back, so both paths send the cancel code before closing.
     */
    private void onCancel() {
        OtherPayManager.getInstance().payCancel();
        finish();
    }
}
