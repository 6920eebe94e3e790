/*
 * Hosts a RegistFrag inside the flReg container, passing it the color mode, style and account text
 * from the launching Intent, and paints the container background to match the color mode. The same
 * painting runs again when listenerCallSetColorMode is called, this time with the mode read from
 * SaveContent.
 */
package com.quaravia.xiuxiu.login;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.quaravia.xiuxiu.ContainerActivity;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.ListenerClass;
import com.quaravia.xiuxiu.common.SaveContent;
import com.quaravia.xiuxiu.common.common;

public class RegistActivity extends ContainerActivity implements ListenerClass.ListenerInterface {

    private FrameLayout flReg;
    private int presentStyle;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_activity);
        int presentColorMode=this.getIntent().getIntExtra("presentColorMode",0);
        // Kept as a field because setPresentColorMode builds its color key from it.
        this.presentStyle=this.getIntent().getIntExtra("presentStyle",0);
        String accountStr=this.getIntent().getStringExtra("accountStr");
        flReg=(FrameLayout) this.findViewById(R.id.flReg);
        // flReg must be looked up before this call, which paints its background.
        this.setPresentColorMode(presentColorMode);
        RegistFrag frag= RegistFrag.newInstance(null,presentColorMode,presentStyle,accountStr);
        getSupportFragmentManager().beginTransaction().replace(R.id.flReg,frag,"registFrag").commit();
    }
    //==========自定义的======
    //设置绘图模式
    private void setPresentColorMode(int presentColorMode){
        // Mode 0 uses a style-specific background, e.g. presentStyle 1 reads
        // "registAtyBackColorS1", trimmed before parsing; other values outside 0–2 leave the
        // background unchanged.
        switch (presentColorMode){
            case 0:
                //系统主题
                String strColor=common.paramMap.get("registAtyBackColorS"+this.presentStyle);
                if(strColor!=null){
                    //存在背景颜色，使用背景颜色
                    flReg.setBackgroundColor(Color.parseColor(strColor.trim()));
                }else{
                    //使用亮色颜色
                    flReg.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                }
                break;
            case 1:
                flReg.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                break;
            case 2:
                flReg.setBackgroundColor(getResources().getColor(R.color.colorDarkGray));
                break;
        }
    }
    //========================注册监听器时的自定义回调
    @Override
    public void listenerCallSetColorMode() {
        // 修改绘图模式标记
        int presentColorMode= SaveContent.readInt(this,"presentColorMode");
        // Reads the mode that SaveContent holds, not the Intent extra, so a mode saved after
        // launch is applied here.
        this.setPresentColorMode(presentColorMode);
    }

    @Override
    public void listenerInterfaceCall() {

    }

    @Override
    public void listenerInterfaceCallBack() {

    }
}
