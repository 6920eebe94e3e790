/*
 * Hosts the settings screen: reads the display style and colour mode from the launching Intent,
 * colours the container, and slides in MySetupFragment for the stored account. setPresentColorMode
 * must run after flSetup is found, since each case writes to it; modes other than 0, 1 and 2 leave
 * the background as the layout set it.
 */
package com.quaravia.xiuxiu.my;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.quaravia.xiuxiu.ContainerActivity;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.UpdateAccountId;
import com.quaravia.xiuxiu.common.common;

public class MySetupActivity extends ContainerActivity {
    private FrameLayout flSetup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_activity);
        Intent getFInfo = getIntent();
        int presentStyle = getFInfo.getIntExtra("presentStyle",3);// 显示风格，默认3
        int presentColorMode=getFInfo.getIntExtra("presentColorMode",0);//用户选择的显示模式

        int accountID = UpdateAccountId.readAccountId(this);
        flSetup = findViewById(R.id.flSetup);
        setPresentColorMode(presentColorMode,presentStyle);

        MySetupFragment fragment = MySetupFragment.newInstance(accountID,presentStyle,presentColorMode, "setup");

        // The same slide pair is given for enter, exit, pop enter and pop exit, so going back
        // plays the same animation.
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.frag_slide_right_in, R.anim.frag_slide_right_out,
                                     R.anim.frag_slide_right_in, R.anim.frag_slide_right_out)
                .replace(R.id.flSetup, fragment, "mySetupFragment")
                .commit();

    }


    private void setPresentColorMode(int PresentColorMode,int presentStyle) {
        switch (PresentColorMode) {
            case 0://正常模式

                // In mode 0 the key depends on the style, so style 3 reads setupAtyBackColorS3.
                // The value is trimmed and parsed, and a missing value or two quote characters
                // fall back to light grey.
                String colorCodeStr = common.paramMap.get("setupAtyBackColorS" + presentStyle);
                if(colorCodeStr!=null && !colorCodeStr.equals("\"\"")){

                    flSetup.setBackgroundColor(Color.parseColor(colorCodeStr.trim()));// 获得十六进制颜色
                }else{

                    flSetup.setBackgroundColor(getResources().getColor(R.color.colorElightGray));
                }

                break;
            case 1://浅色
                flSetup.setBackgroundColor(getResources().getColor(R.color.colorElightGray));
                break;
            case 2://夜间模式
                flSetup.setBackgroundColor(getResources().getColor(R.color.colorDarkLittleGray));
                break;
        }
    }
}
