/*
 * Pop-up list of the scenes held by MyApplication, drawn by SceneAdapter in a vertical
 * RecyclerView near the top of the screen. Item clicks go from the adapter to this dialog and on
 * to the SceneMenuListener with the clicked position. The menu does not close itself on a click,
 * and the scene list is read in onCreate, when the dialog is created.
 */
package obmetor.record.launcher.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;

import obmetor.record.launcher.adapter.SceneAdapter;
import obmetor.record.launcher.base.MyApplication;
import obmetor.record.launcher.bean.SceneBean;
import obmetor.record.recordpen.R;

public class SceneMenuDialog extends Dialog implements SceneAdapter.OnItemClickListener {
    public interface SceneMenuListener {
        /**
         * selectId receives the adapter position, not a view id.
         */
        void onItemClick(View view, int selectId);
    }

    private SceneMenuListener listener = null;


    private final Context context;
    private RecyclerView recyclerView;
    private SceneAdapter adapter;
    private MyApplication app;

    public SceneMenuDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onSceneClick(View view, int position) {
        // Called without a null check, so setListener must come before any item can be clicked.
        listener.onItemClick(view, position);
    }

    public void setListener(SceneMenuListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scenemenu);
        // The application context is cast, so the application class must be MyApplication.
        app = (MyApplication) context.getApplicationContext();
        ArrayList<SceneBean> sceneBeanArray = app.getScenes();
        recyclerView = findViewById(R.id.rv_scene);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Built once per creation; the dialog registers itself as the click target before the
        // adapter is attached.
        adapter = new SceneAdapter(context, sceneBeanArray);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().setBackgroundDrawableResource(R.drawable.bg_popmenu);
        WindowManager.LayoutParams p = getWindow().getAttributes();
        WindowManager m = getWindow().getWindowManager();
        getWindow().setGravity(Gravity.TOP);
        Display d = m.getDefaultDisplay();
        // 30 percent of the display width: on a display 1080 pixels wide that is 324 pixels, with
        // x = 1080 / 2 - 10 = 530 and y = 100.
        p.width = (int) (d.getWidth() * 0.3);
        p.x = (int) (d.getWidth() / 2) - 10;
        p.y = 100;
        getWindow().setAttributes(p);
    }

}
