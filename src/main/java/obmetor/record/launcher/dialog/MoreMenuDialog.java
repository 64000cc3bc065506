/*
 * Pop-up menu near the top of the screen with a bulk-manage entry, a sync entry and two
 * sort-by-time entries. Every entry click passes its view id to the listener and cancels the menu.
 * The check icons show the current sort: on creation a stored sort of "setup" marks the setup-time
 * entry and any other value marks the update-time entry, and setTimeMode switches them later.
 */
package obmetor.record.launcher.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import obmetor.record.launcher.util.UserPrefs;
import obmetor.record.recordpen.R;

public class MoreMenuDialog extends Dialog implements View.OnClickListener {


    public interface MoreMenuListener{
        void onItemSelected(int selectId);
    }
    private final Context context;
    private MoreMenuListener listener;
    private TextView bulkManagerView;
    private TextView syncFileView;
    private LinearLayout setupTimeLayout;
    private LinearLayout updateTimeLayout;
    private ImageView setupTimeIcon;
    private ImageView updateTimeIcon;
    /**
     * 0 marks setup time and 1 marks update time; it mirrors which of the two icons is visible.
     */
    private int sortMode = 0;
    public MoreMenuDialog(Context context) {
        super(context);
        this.context=context;
    }

    /**
     * Needs onCreate to have run, since it touches the icon views. It flips to the other mode
     * whenever sort differs from the current one, so with sortMode 1, setTimeMode(0) shows the
     * setup icon and sets 0, while setTimeMode(1) does nothing.
     */
    public void setTimeMode(int sort){
        if(sortMode!=sort){
            if(sortMode==1){
                setupTimeIcon.setVisibility(View.VISIBLE);
                updateTimeIcon.setVisibility(View.INVISIBLE);
                sortMode=0;
            }else{
                setupTimeIcon.setVisibility(View.INVISIBLE);
                updateTimeIcon.setVisibility(View.VISIBLE);
                sortMode=1;
            }
        }
    }
    public void setListener(MoreMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Ids are passed as they are, so the listener matches them against the layout ids; with no
        // listener, clicks neither report nor close the menu.
        if(listener!=null){
            listener.onItemSelected(v.getId());
            // cancel rather than dismiss, so any cancel listener set on the dialog also fires.
            this.cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popmenu);
        bulkManagerView = findViewById(R.id.bulk_manger);
        setupTimeLayout = findViewById(R.id.setup_time);
        updateTimeLayout = findViewById(R.id.update_time);
        setupTimeIcon = findViewById(R.id.setup_time_icon);
        updateTimeIcon = findViewById(R.id.update_time_icon);
        syncFileView = findViewById(R.id.sync_file);
        updateTimeLayout.setOnClickListener(this);
        setupTimeLayout.setOnClickListener(this);
        bulkManagerView.setOnClickListener(this);
        syncFileView.setOnClickListener(this);
        // Read on every creation, so the icons start from the stored preference and not from an
        // earlier setTimeMode call.
        final String sort = UserPrefs.getInstance().getSort(context);
        if(sort.equals("setup")){
            sortMode=0;
            setupTimeIcon.setVisibility(View.VISIBLE);
            updateTimeIcon.setVisibility(View.INVISIBLE);
        }else{
            sortMode=1;
            setupTimeIcon.setVisibility(View.INVISIBLE);
            updateTimeIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().setBackgroundDrawableResource(R.drawable.bg_popmenu);
        WindowManager.LayoutParams p = getWindow().getAttributes();
        WindowManager m = getWindow().getWindowManager();
        getWindow().setGravity(Gravity.TOP);
        Display d = m.getDefaultDisplay();
        // Half the display width: on a display 1080 pixels wide that is 540 pixels, with x = 1080
        // / 4 - 20 = 250 and y fixed at 110.
        p.width = (int)(d.getWidth() * 0.5);
        p.x = (int)(d.getWidth() /4) - 20;
        p.y = 110;
        getWindow().setAttributes(p);
    }
}
