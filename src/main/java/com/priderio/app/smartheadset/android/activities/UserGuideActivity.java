/*
 * Shows a user guide screen with two device name labels, chosen by the product model of the stored
 * device info, and a back button that closes it.
 */
package com.priderio.app.smartheadset.android.activities;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.entities.DeviceInfo;

public class UserGuideActivity extends PwmBaseActivity implements OnClickListener {
    private View backButton;
    private TextView leftNameText;
    private TextView rigthNameText;
    
    public void initViews(){
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        leftNameText = (TextView)findViewById(R.id.user_guide_left_name);
        rigthNameText = (TextView)findViewById(R.id.user_guide_rigth_name);
        // These fixed names remain for a null device info and for any model other than 12 or 14.
        // Model 12 sets the same pair again, and model 14 sets another pair.
        leftNameText.setText("1MORE Stylish TWS L-I");
        rigthNameText.setText("1MORE Stylish TWS -I");
        DeviceInfo info = SmartHeadsetAppliaction.getInstance().getDeviceInfo();
        if(null != info){
            if(12 == info.getProductModel()){
                leftNameText.setText("1MORE Stylish TWS L-I");
                rigthNameText.setText("1MORE Stylish TWS -I");
            }else if(14 == info.getProductModel()){
                leftNameText.setText("nubia Pods L");
                rigthNameText.setText("nubia Pods");
            }
        }
    }
    @Override
    public void onClick(View view) {
        // Only the back button has this listener, so no other view reaches this method.
        if(view == backButton){
            finish();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_guide_activity_view);  
        initViews();
    }
    
}
