/*
 * Menu screen with a back button and three mode buttons. createView inflates fragment_more,
 * fetches the BLE agent from TntAgent, and registers this fragment as the click listener of four
 * views. onClick then dispatches by view id. The back click is passed to an OnBackListener that
 * the host supplies through setListener. Each mode click follows the same rule as the others, with
 * its own activity and its own "type" value. Exceptions thrown while checking the connection or
 * starting an activity are caught and logged within each branch.
 */
package obmetor.record.launcher.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import obmetor.record.launcher.base.MyApplication;
import obmetor.record.launcher.ui.ConnectBluetoothActivity;
import obmetor.record.launcher.ui.DialogueActivity;
import obmetor.record.launcher.ui.RecordActivity;
import obmetor.record.launcher.ui.TranslateActivity;
import obmetor.record.recordpen.R;

/**
 * Menu with three buttons for recording, translation and dialogue. If penSdk.isConnected() returns true, a
 * button opens its activity directly. Otherwise it opens ConnectBluetoothActivity with a "type"
 * extra naming the mode that was asked for.
 */
public class MoreFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Fetched once in createView and may be null. Its connection state is asked at click time, so
     * a pen connected after the menu opened is seen.
     */
    private com.torsatec.penblesdk.api.BleAgent penSdk;
    private MyApplication app;
    private RadioGroup radioGroup;
    private RadioButton startRecordButton, translateButton, dialogueButton;
    private ImageView backButton;

    /**
     * Null until setListener is called. onClick uses it with no null check, so it must be set
     * before the back image can be clicked.
     */
    private OnBackListener listener;

    /**
     * Called with this fragment when its back image is clicked.
     */
    public interface OnBackListener {
        void onBackClicked (Fragment fragment);
    }

    public void setListener(OnBackListener listener) {
        this.listener = listener;
    }



    @Override
    protected View createView() {
        View view = LayoutInflater.from(activity).inflate(R.layout.fragment_more, null);

        app = (MyApplication) getActivity().getApplication();
        // Null is allowed here; every mode branch in onClick checks penSdk before calling
        // isConnected().
        penSdk = com.torsatec.penblesdk.TntAgent.getBleAgent();
        startRecordButton = view.findViewById(R.id.rb_startrecord);
        translateButton = view.findViewById(R.id.rb_translate);
        radioGroup = view.findViewById(R.id.radio_group);
        backButton = view.findViewById(R.id.iv_back);
        dialogueButton = view.findViewById(R.id.rb_dialogue);

        // The four registered ids match the cases in onClick. Any other id, including the radio
        // group, reaches the default branch and does nothing.
        dialogueButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        startRecordButton.setOnClickListener(this);
        translateButton.setOnClickListener(this);

        return view;
    }

    @Override
    protected void onActivityCreatedExtra() {
        super.onActivityCreatedExtra();
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        Bundle bundle;
        switch (view.getId()){
            case R.id.iv_back:
                // Throws NullPointerException if setListener was never called.
                listener.onBackClicked(this);

                break;
            case R.id.rb_startrecord:
                try {
                    // Worked case: a non-null agent whose isConnected() returns false opens
                    // ConnectBluetoothActivity with type "record". A connected agent opens
                    // RecordActivity with no extras.
                    if (penSdk != null) {
                        if (penSdk.isConnected()) {
                            intent = new Intent(activity, RecordActivity.class);
                            startActivity(intent);
                        } else {
                            intent = new Intent(activity, ConnectBluetoothActivity.class);
                            bundle = new Bundle();
                            // The "type" extra tells the connect screen which mode was asked for.
                            // The three branches use "record", "translate" and "dialogue".
                            bundle.putString("type", "record");
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    } else {
                        if (penSdk != null && penSdk.isConnected()) { // no SDK: not connected
                            intent = new Intent(activity, RecordActivity.class);
                            startActivity(intent);
                        } else {
                            intent = new Intent(activity, ConnectBluetoothActivity.class);
                            bundle = new Bundle();
                            bundle.putString("type", "record");
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }

                } catch (Exception e) {
                    // Any exception from isConnected() or startActivity ends here, so the click
                    // only produces a log entry and no screen opens.
                    Log.e("exception", e.getMessage().toString());
                }
                break;
            case R.id.rb_translate:
                try {
                    // Same decision as recording, but with TranslateActivity and type "translate".
                    if (penSdk != null) {
                        if (penSdk.isConnected()) {
                            intent = new Intent(activity, TranslateActivity.class);
                            startActivity(intent);
                        } else {
                            intent = new Intent(activity, ConnectBluetoothActivity.class);
                            bundle = new Bundle();
                            bundle.putString("type", "translate");
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    } else {
                        if (penSdk != null && penSdk.isConnected()) { // no SDK: not connected
                            intent = new Intent(activity, TranslateActivity.class);
                            startActivity(intent);
                        } else {
                            intent = new Intent(activity, ConnectBluetoothActivity.class);
                            bundle = new Bundle();
                            bundle.putString("type", "translate");
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }

                } catch (Exception e) {
                    Log.e("exception", e.getMessage().toString());
                }
                break;
            case R.id.rb_dialogue:
                try {
                    // Same decision as recording, but with DialogueActivity and type "dialogue".
                    if (penSdk != null) {
                        if (penSdk.isConnected()) {
                            intent = new Intent(activity, DialogueActivity.class);
                            startActivity(intent);
                        } else {
                            intent = new Intent(activity, ConnectBluetoothActivity.class);
                            bundle = new Bundle();
                            bundle.putString("type", "dialogue");
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    } else {
                        if (penSdk != null && penSdk.isConnected()) { // no SDK: not connected
                            intent = new Intent(activity, DialogueActivity.class);
                            startActivity(intent);
                        } else {
                            intent = new Intent(activity, ConnectBluetoothActivity.class);
                            bundle = new Bundle();
                            bundle.putString("type", "dialogue");
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    Log.e("exception", e.getMessage().toString());
                }
                break;
            default:
                break;
        }
    }
}
