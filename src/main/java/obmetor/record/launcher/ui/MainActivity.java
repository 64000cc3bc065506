/*
 * Hosts three tab fragments in one container and keeps a binding to SyncPenService for its
 * lifetime. onCreate builds the fragments once, starts binding and shows the starting tab; tab
 * clicks then swap fragments with replace. The service reaches RecordFragment through a single
 * listener slot. Whichever comes second, setOnServiceBoundListener or onServiceConnected, delivers
 * it, so their order doesn't matter. Back, whether from the activity or from MoreFragment, leads
 * to the home screen and finishes this one.
 */
package obmetor.record.launcher.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;

import obmetor.record.launcher.base.SyncPenService;
import obmetor.record.launcher.fragment.MineFragment;
import obmetor.record.launcher.fragment.MoreFragment;
import obmetor.record.launcher.fragment.RecordFragment;
import obmetor.record.recordpen.R;

/**
 * Tab host for the recordings list ("file"), the more menu and the mine page. The "type" extra
 * picks the first tab: "mine" opens the mine page, anything else the recordings list. Binds
 * SyncPenService and hands it to the listener RecordFragment sets.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, MoreFragment.OnBackListener {

    /**
     * Receives the service on the main thread, either from onServiceConnected or at once from
     * setOnServiceBoundListener.
     */
    public interface ServiceBoundListener {
        void onServiceBound(SyncPenService service);
    }

    private RecordFragment recordFragment;
    private MoreFragment moreFragment;
    private MineFragment mineFragment;
    private RadioButton fileTab, moreTab, mineTab;

    /**
     * Only one listener is kept; a later call to setOnServiceBoundListener replaces the earlier
     * one.
     */
    private ServiceBoundListener serviceBoundListener;
    private SyncPenService syncService;
    /**
     * True only if bindService accepted the request, so onDestroy unbinds only a binding that
     * exists; unbinding one never made throws IllegalArgumentException.
     */
    private boolean bound = false;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Ignores a binder of another type instead of failing on the cast.
            if (!(service instanceof SyncPenService.SyncBinder)) {
                return;
            }
            syncService = ((SyncPenService.SyncBinder) service).getService();
            if (serviceBoundListener != null) {
                serviceBoundListener.onServiceBound(syncService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is dropped and the listener is not told, so a fragment may still
            // hold the old service object.
            syncService = null;
        }
    };

    /**
     * Called from RecordFragment.onAttach, usually before the service is connected. If it is
     * already connected the listener gets the service at once.
     */
    public void setOnServiceBoundListener(ServiceBoundListener listener) {
        serviceBoundListener = listener;
        if (syncService != null && listener != null) {
            listener.onServiceBound(syncService);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Must come before setContentView; requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        fileTab = findViewById(R.id.rb_tab_file);
        moreTab = findViewById(R.id.rb_tab_more);
        mineTab = findViewById(R.id.rb_tab_mine);
        fileTab.setOnClickListener(this);
        moreTab.setOnClickListener(this);
        mineTab.setOnClickListener(this);

        // Each fragment object is made once and shown again on every switch. Fields kept in the
        // Java object survive tab changes, while its views are rebuilt.
        recordFragment = new RecordFragment();
        moreFragment = new MoreFragment();
        moreFragment.setListener(this);
        mineFragment = new MineFragment();

        // BIND_AUTO_CREATE creates the service if it is not running; the connection callbacks
        // arrive later on the main thread.
        bound = bindService(new Intent(this, SyncPenService.class), connection, BIND_AUTO_CREATE);

        // Comparing from the literal also covers a missing extra, which falls through to the
        // recordings tab.
        if ("mine".equals(getIntent().getStringExtra("type"))) {
            mineTab.setChecked(true);
            showFragment(mineFragment);
        } else {
            fileTab.setChecked(true);
            showFragment(recordFragment);
        }
    }

    /**
     * replace removes whatever fragment is in main_container. Nothing goes on the back stack, so
     * back never returns to a previous tab, and commit applies the change asynchronously.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, fragment)
                .commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rb_tab_file:
                showFragment(recordFragment);
                break;
            case R.id.rb_tab_more:
                showFragment(moreFragment);
                break;
            case R.id.rb_tab_mine:
                showFragment(mineFragment);
                break;
        }
    }

    /**
     * The home screen often finishes itself before opening this one, so back opens it again, or
     * brings the one still running to the front.
     */
    @Override
    public void onBackClicked(Fragment fragment) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, HomePageActivity.class);
        // CLEAR_TOP with SINGLE_TOP handles a HomePageActivity already in the task: activities
        // above it are finished and it gets onNewIntent instead of being recreated. Otherwise a
        // new one starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // Finishing here also ends the service binding through onDestroy.
        finish();
    }

    @Override
    protected void onDestroy() {
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        super.onDestroy();
    }
}
