/*
 * Charges for one order through the AppChina pay library and returns the outcome to the activity
 * that launched it. onCreate reads platformId, then creates an order through ClientUtil from the
 * configured amount, serverSeq and extinfo. It starts PayProxyActivity, or exits the application
 * when no valid order comes back. onActivityResult checks the returned signature and puts code 1
 * or 0 into the launching intent. It returns that intent with RESULT_OK and finishes, so the
 * caller learns the outcome from "code".
 */
package cn.brivalio.middleware.platform.appchina;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import cn.brivalio.middleware.util.ClientUtil;
import cn.brivalio.middleware.util.BrivaLioApplication;

import com.appchina.pay.api.android.PayConnect;
import com.appchina.pay.api.android.PayProxyActivity;
import com.appchina.pay.api.android.PayRequest;
import com.appchina.pay.api.android.PayUtil;
import com.dorrevik.smartng.common.to.OtherOrderTO;

public class AppChinaActivity extends Activity{
    /**
     * onActivityResult judges the payment only for results that carry this request code.
     */
    public static final int REQUEST_CODE = 199;
    public static final int MIDDEL_WARE_REQUEST_CODE = 200;
    /**
     * Set from the created order. It is also the value the returned signature is checked against.
     */
    private String exOrderNo = "";
	private String productId = "YOUR_APPCHINA_PRODUCT_ID";
    private String chargePoint = "270001";
    private int platformId;
    private Context ctx;
    public static boolean bug = false;
    
	private Intent myIntent;
	
	private Bundle bundle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BrivaLioApplication.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		ctx = this;
		myIntent = getIntent();
		platformId = myIntent.getIntExtra("platformId", 0);

		// Exceptions from createOrder or doPay are only printed, and the activity stays open
		// without setting a result.
		try{
			OtherOrderTO order = createOrder();
			if(order != null){
				exOrderNo = order.getOrderId();
				doPay(order);
			} else {
				BrivaLioApplication.getInstance().exit();
			}
		} catch (Exception e) {
			e.printStackTrace();			
		}
    }

	private OtherOrderTO createOrder() {
		String extinfo = ClientUtil.getElementValue("extinfo");
		// Long.valueOf throws when serverSeq is missing or not numeric. That happens outside the
		// try below, so it reaches onCreate's catch.
		Long sid = Long.valueOf(ClientUtil.getElementValue("serverSeq"));
		String amount = ClientUtil.getElementValue("amount");
		try{
			OtherOrderTO order = ClientUtil.addOrder(platformId, sid, Integer.valueOf(amount).intValue(), extinfo);
			// An order counts only when it has a non-zero id. Otherwise null is returned and
			// onCreate exits the application.
			if(order != null && order.getId() != null && order.getId().intValue() != 0){
				return order;
			}
		}catch (Exception e) {
			e.printStackTrace();

			// Used when the exception has no message or an empty one.
			String msg = "创建订单失败";
			if(e.getMessage() != null && e.getMessage().length() > 0) {
				msg = e.getMessage();
			}
			Toast.makeText(ctx, msg,
					Toast.LENGTH_SHORT).show();
		}
		return null;
	}

	private void doPay(OtherOrderTO order) {
		// 支付前初始化
		PayConnect.getInstance(ctx).init(productId);

		Intent payIntent = new Intent(ctx, PayProxyActivity.class);
		PayRequest payRequest = new PayRequest(ctx);
		payRequest.addParam("waresid", productId);
		payRequest.addParam("ChargePoint", chargePoint);
		payRequest.addParam("Quantity",1);
		// Sent as the order id, "!" and the ext info, so order "1001" with ext info "s1" gives
		// "1001!s1". The signature check later uses exOrderNo alone.
		payRequest.addParam("exOrderNo",new StringBuilder(String.valueOf(exOrderNo)).append("!").append(order.getExtInfo()).toString());
		// The order amount times 100, so an amount of 6 sends 600.
		payRequest.addParam("price", order.getAmount().intValue()*100);
		
		payRequest.addParam("keyFlag", 1);

		payIntent.putExtra("pay_url", payRequest.toString());
		
		startActivityForResult(payIntent, REQUEST_CODE);
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A fresh bundle on each call. For other request codes it stays empty, and the caller gets
        // no "code".
        bundle = new Bundle();
        if (requestCode == REQUEST_CODE) {
            if (Activity.RESULT_OK == resultCode && data != null) {
                String signValue = data.getStringExtra("signvalue");
                // A null signvalue puts 0 here. isLegalSign still runs afterwards and its result
                // overwrites the code.
                if (null == signValue) {
                    bundle.putInt("code", 0);
                }

                boolean flag = PayUtil.isLegalSign(signValue, exOrderNo, this);

                if (flag) {
                    Log.e("payexample", "islegalsign: true");
                    bundle.putInt("code", 1);
                } else {
                    bundle.putInt("code", 0);
                }

            } else {
                Log.e("paydebug", "return Error");
                bundle.putInt("code", 0);
            }
        }
        
        // The result goes back on the launching intent, so the caller receives its own extras plus
        // "code". RESULT_OK is always set, so "code" alone carries the outcome.
        myIntent.putExtras(bundle);
        
        super.onActivityResult(requestCode, resultCode, data);
        
        setResult(Activity.RESULT_OK, myIntent);
        
        finish();
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Acts only on the first back press, with repeat count 0. Returning false leaves every key
		// unconsumed for the system.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			BrivaLioApplication.getInstance().exit();
		}
		return false;
	}

    private static boolean isNumeric(String val) {
        if (val == null || val == "") {
            return false;
        }
        return val.matches("^[0-9]*$");
    }
}
