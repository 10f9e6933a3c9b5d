/*
 * Lists Bluetooth devices for editing, showing each device's name, its address, and a clock icon
 * whose state comes from ClockDB. A nickname stored in LightDB for the same MAC replaces the
 * Bluetooth name when one exists. The device list is the caller's list, held by reference, while
 * the nickname table is loaded from LightDB in the constructor and reloaded on every
 * notifyDataSetChanged. A data change therefore always redraws with freshly read names.
 */
package com.telvitor.zhendaen.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvitor.zhendaen.R;
import com.telvitor.zhendaen.db.ClockDB;
import com.telvitor.zhendaen.db.LightDB;
import com.telvitor.zhendaen.entity.LightEntity;

import java.util.Iterator;
import java.util.List;

public class EditAdapter extends BaseAdapter {

    private List<BluetoothDevice> mDataList;      //在线灯list
    /**
     * Snapshot of every stored light, used only to map a device address to its nickname; it is
     * replaced, never edited, when it is reloaded.
     */
    private List<LightEntity> mDBLightList = null;
    private Context mContext;

    public EditAdapter(Context context, List<BluetoothDevice> dataList) {
        mContext = context;
        mDataList = dataList;
        LightDB lightDB = new LightDB(context);
        mDBLightList = lightDB.selectAllLights();
        lightDB.close();
    }


    /**
     * Opens LightDB, reads every light and closes it again; notifyDataSetChanged calls this before
     * each redraw.
     */
    public void updateDBLights() {
        LightDB lightDB = new LightDB(mContext);
        mDBLightList = lightDB.selectAllLights();
        lightDB.close();
    }

    /**
     * The old list is emptied before the reference is swapped, so a caller still holding that list
     * sees it empty; a caller that passes back the adapter's own list keeps its rows.
     */
    public void setData(List<BluetoothDevice> dataList) {
        if (dataList != mDataList) mDataList.clear();
        mDataList = dataList; //更新数据
        notifyDataSetChanged();
    }

    /**
     * Linear search of the stored lights for a MAC equal to the address at position; it returns
     * the first match's nickname, or null when no stored light matches. The position must be a
     * valid index into mDataList.
     */
    public String getNickName(int position) {
        String nickName = null;
        LightEntity lightEntity;

        for (Iterator iterator = mDBLightList.iterator(); iterator.hasNext(); ) {
            lightEntity = (LightEntity) iterator.next();
            if (lightEntity.getMac().equals(mDataList.get(position).getAddress())) {
                nickName = lightEntity.getNick_name();
                break;
            }
        }

        return nickName;
    }


    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift when setData swaps the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Inflates once per new row and caches the child views in a holder; recycled rows fetch
        // that holder from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_edit_list, null, false);
            holder = new ViewHolder();
            holder.ivClockStatus = convertView.findViewById(R.id.item_iv_clock_status);
            holder.tvDeviceName = convertView.findViewById(R.id.item_tv_devicename);
            holder.tvDeviceMac = convertView.findViewById(R.id.item_tv_devicemac);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BluetoothDevice data = mDataList.get(position);

        // ClockDB is queried by the device address to pick the on or off clock icon, and the
        // database is opened and closed for each row that is bound.
        ClockDB clockDB = new ClockDB(mContext);
        boolean isHasOnClock = clockDB.selectIfHasClockOpen(data.getAddress());
        clockDB.close();

        if (isHasOnClock) {
            holder.ivClockStatus.setImageResource(R.drawable.ic_clock_on);
        } else {
            holder.ivClockStatus.setImageResource(R.drawable.ic_clock_off);
        }

        // The Bluetooth name is set first so a device with no stored nickname keeps it; the loop
        // below overwrites it when a stored MAC equals this address.
        holder.tvDeviceName.setText(data.getName());
        holder.tvDeviceMac.setText(data.getAddress());

        //设置显示数据库中存储灯的昵称
        LightEntity lightEntity;
        for (Iterator iterator = mDBLightList.iterator(); iterator.hasNext(); ) {
            lightEntity = (LightEntity) iterator.next();
            if (lightEntity.getMac().equals(data.getAddress())) {
                holder.tvDeviceName.setText(lightEntity.getNick_name());
                break;
            }
        }

        return convertView;
    }

    /**
     * Nicknames are reloaded before the base class notifies observers, so every redraw, including
     * the one from setData, reflects the current LightDB contents.
     */
    @Override
    public void notifyDataSetChanged() {

        updateDBLights();

        super.notifyDataSetChanged();
    }

    /**
     * Static, so each holder keeps no reference to the adapter.
     */
    private static class ViewHolder {
        ImageView ivClockStatus;
        TextView tvDeviceName;
        TextView tvDeviceMac;
    }
}
