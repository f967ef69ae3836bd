/*
 * Shows the outcome of an order payment from the intent's result extra: 0 means success, any other
 * value, including a missing extra read as -1, means failure. onCreate styles the screen for the
 * outcome and records it in flag, which the order button's click handler reads to pick its action.
 * The back arrow and the failure-state button both just close this screen.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;

//订单支付结果
public class TransactionResultActivity extends Activity {
    private static final String TAG = "TransactionResultActivity";
    private Button backhome, order;
    private String orderSn;
    private LinearLayout pay;
    private ImageView iv_back, iv_result;
    private TextView tv_result;
    int flag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result);
        iv_back = (ImageView) findViewById(R.id.iv_back_payresult);
        iv_result = (ImageView) findViewById(R.id.iv_pr_pr);
        tv_result = (TextView) findViewById(R.id.tv_pr_pr);
        pay = (LinearLayout) findViewById(R.id.ll_pr_pr);
        order = (Button) findViewById(R.id.btn_seeorder_pr);
        backhome = (Button) findViewById(R.id.btn_backhomepage_pr);
        Intent intent = getIntent();
        int result = intent.getIntExtra("result", -1);
        orderSn = intent.getStringExtra("orderSn");
        if (result == 0) {
            iv_result.setImageResource(R.drawable.account_transaction_success);
            tv_result.setText("订单支付成功！");
            // On success the order button is hidden and flag = 1.
            order.setVisibility(View.GONE);
            flag = 1;
        } else {
            pay.setBackgroundResource(R.drawable.pink2);
            iv_result.setImageResource(R.drawable.pay_fault);
            tv_result.setText("支付失败!");
            tv_result.setTextColor(getResources().getColor(R.color.pink));
            order.setBackgroundResource(R.drawable.bg_hong);
            // On failure the button is relabelled for retrying payment; with flag = 2 it simply
            // finishes, returning to the screen that opened this one.
            order.setText("重新支付");
            order.setTextColor(getResources().getColor(R.color.yellow));
            flag = 2;
        }
        setOnClickListener();
    }

    private void setOnClickListener() {
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // flag 1 opens the order list with status 2 and closes this screen.
                if (flag == 1) {
                    Intent intent = new Intent(TransactionResultActivity.this, OrderAllActivity.class);
                    intent.putExtra("status", 2);
                    startActivity(intent);
                    finish();
                } else if (flag == 2) {
                    finish();
                }
            }
        });
        backhome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TransactionResultActivity.this, MainActivity.class);
                // CLEAR_TOP removes any activities above an existing MainActivity in the task, so
                // the user lands on the home page with the order flow gone.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }
}
