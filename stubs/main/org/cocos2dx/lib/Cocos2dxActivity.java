/*
 * Stand-in for the Cocos2d-x engine's activity, which is not rebuilt here: it lays out a
 * FrameLayout as the content, holding a plain placeholder where the engine's game view would be.
 * The C++ game itself is not run.
 */
package org.cocos2dx.lib;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class Cocos2dxActivity extends FragmentActivity {
    protected FrameLayout mFrameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFrameLayout = new FrameLayout(this);
        TextView gameView = new TextView(this);
        gameView.setText("Cocos2d-x game view (stand-in)");
        gameView.setTextColor(Color.WHITE);
        gameView.setBackgroundColor(Color.rgb(38, 50, 56));
        gameView.setGravity(Gravity.CENTER);
        mFrameLayout.addView(gameView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(mFrameLayout);
    }
}
