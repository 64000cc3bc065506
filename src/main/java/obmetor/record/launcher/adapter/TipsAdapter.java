/*
 * Adapts a list of TipsBean items for an ArrayAdapter-backed list and shows only each item's
 * title.
 */
package obmetor.record.launcher.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import obmetor.record.launcher.bean.TipsBean;
import obmetor.record.recordpen.R;

public class TipsAdapter extends ArrayAdapter {
    private int layoutResId;

    public TipsAdapter(Context context, int resource, List<TipsBean> data){
        super(context,resource,data);
        layoutResId=resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TipsBean tipsBean = (TipsBean) getItem(position);
        // Each call inflates a new view from the layout passed to the constructor, without reusing
        // convertView. That layout must contain a TextView with id title.
        View view = LayoutInflater.from(getContext()).inflate(layoutResId,null);
        TextView title=view.findViewById(R.id.title);
        title.setText(tipsBean.getTitle());
        return view;
    }
}
