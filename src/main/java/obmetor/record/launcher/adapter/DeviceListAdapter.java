/*
 * Shows scanned BLE devices in a RecyclerView, one row per entry of the caller's list, labelled
 * with the device name plus a slice of its serial. Binding stores each row's position as its item
 * view's tag. On a tap, DeviceClickHandler reads that tag and passes the position and matching
 * BleDevice to the listener given to the constructor.
 */
package obmetor.record.launcher.adapter;

import android.annotation.SuppressLint;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsatec.penblesdk.core.BleDevice;

import java.util.ArrayList;
import java.util.Comparator;

import obmetor.record.recordpen.R;

public class DeviceListAdapter extends RecyclerView.Adapter {
    /**
     * The caller's list itself, held by reference. Its size is the row count, and click positions
     * index into it.
     */
    private ArrayList<BleDevice> devices;
    private OnDeviceClickListener clickListener;

    public DeviceListAdapter(OnDeviceClickListener listener, ArrayList<BleDevice> devices) {
        clickListener = listener;
        this.devices = devices;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateDeviceHolder(parent, viewType);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        bindDeviceItem((DeviceViewHolder) viewHolder, position);
    }

    @SuppressLint("SetTextI18n")
    public void bindDeviceItem(final DeviceViewHolder holder, final int position) {
        try {

            String id = devices.get(position).getSn();
            Log.e("numzzz",id+"...");
            // The label is the name followed by the four serial characters that end three before
            // its end. For a 12-character serial "ABCDEFGHIJKL", substring(5, 9) gives "FGHI". A
            // serial under seven characters, or a null one, throws before setText, and the catch
            // leaves both text and tag as they were.
            holder.nameText.setText(devices.get(position).getName()+id.substring(id.length()-7, id.length()-3));
            holder.itemView.setTag(position);
        } catch (Exception e) {

        }
    }

    public DeviceViewHolder inflateDeviceHolder(ViewGroup parent, int viewType) {
        return new DeviceViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.mybt_scan_list_layout, parent, false));
    }

    /**
     * Orders stronger signal first by negating Integer.compare. Signals -40 and -70 compare to 1,
     * which negates to -1, so -40 sorts ahead.
     */
    private Comparator<BleDevice> signalComparator = new Comparator<BleDevice>() {
        public int compareBySignal(BleDevice dev1, BleDevice dev2) {
            return -Integer.compare(dev1.getSignal(), dev2.getSignal());
        }

        @Override
        public int compare(BleDevice o1, BleDevice o2) {
            return compareBySignal(o1, o2);
        }
    };


    public interface OnDeviceClickListener {
        void onDeviceClick(int position, BleDevice dev);
    }

    class DeviceViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;

        DeviceViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.device_name);
            itemView.setOnClickListener(new DeviceClickHandler());
        }
    }

    class DeviceClickHandler implements View.OnClickListener {
        DeviceClickHandler() {

        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                int position = -1;
                try {
                    // The tag is the position stored at bind. A missing or non-Integer tag throws,
                    // is logged, and leaves position at -1.
                    position = (int) v.getTag();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A position outside the current list, such as one tagged before the list shrank,
                // reports nothing.
                if (position >= 0 && position < devices.size()) {
                    clickListener.onDeviceClick(position,devices.get(position));
                }
            }
        }
    }
}
