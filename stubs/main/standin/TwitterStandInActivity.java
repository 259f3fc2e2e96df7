/*
 * Stand-in for Twitter's sign-in and posting, which can't be had here: a screen that names the
 * service and shows the tweet (its text and image path); Close ends it with RESULT_OK, as a
 * signed-in post would.
 */
package standin;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TwitterStandInActivity extends Activity {
    public static final String EXTRA_TEXT = "standin.twitter.text";
    public static final String EXTRA_IMAGE = "standin.twitter.image";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        TextView text = new TextView(this);
        text.setTextColor(Color.BLACK);
        String image = getIntent().getStringExtra(EXTRA_IMAGE);
        text.setText("Twitter sign-in and post (stand-in)\n" + getIntent().getStringExtra(EXTRA_TEXT)
                + (image != null ? "\n" + image : ""));
        layout.addView(text);
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        layout.addView(close);
        setContentView(layout);
    }
}
