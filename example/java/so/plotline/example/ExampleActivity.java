package so.plotline.example;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Plotline;

/**
 * Example app screen: does what an app embedding the library does. It points the library at the
 * backend named by the "plotline.endpoint" setting, inits it, identifies the user, and tracks an
 * event when the button is tapped; a flow that the event triggers is shown over it.
 */
public class ExampleActivity extends FragmentActivity {
    public static final String ENDPOINT_SETTING = "plotline.endpoint";
    public Button buyButton;
    public TextView redirectText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        buyButton = new Button(this);
        buyButton.setText("Buy");
        redirectText = new TextView(this);
        layout.addView(buyButton);
        layout.addView(redirectText);
        setContentView(layout);

        // Read while the activity is being created, so the setting must already be in place when
        // the activity starts; ExampleRun sets it first.
        Plotline.getInstance().setEndpoint(System.getProperty(ENDPOINT_SETTING, ""));
        // Redirect URLs the library hands back are shown in redirectText, where ExampleRun reads
        // them after the tap.
        Plotline.setPlotlineRedirectUrlListener(url -> redirectText.setText(url));
        Plotline.init(this, "example-api-key", "example-user");
        try {
            // If building the attributes throws, the error is only logged and identify is not
            // called.
            Plotline.identify(new JSONObject().put("plan", "pro").put("country", "IN"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        buyButton.setOnClickListener(v -> {
            try {
                // The amount is sent as the string "499", not as a number.
                Plotline.track("purchase_clicked", new JSONObject().put("amount", "499"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }
}
