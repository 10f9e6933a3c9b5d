/*
 * Lists scanned Bluetooth devices, each with a checkbox, a name and an address, using a nickname
 * from LightDB when one is stored for the device's MAC. Checked state is kept in the BluetoothUtil
 * singleton rather than in the adapter: getView asks it whether each device is contained, and
 * selectedAll hands it every listed device. Devices are kept in an internal list without
 * duplicates. notifyDataSetChanged is overridden to reload the nickname table before refreshing,
 * so every add or clear re-reads the database.
 */
package com.telvitor.zhendaen.adapter;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvitor.zhendaen.R;
import com.telvitor.zhendaen.db.LightDB;
import com.telvitor.zhendaen.entity.LightEntity;
import com.telvitor.zhendaen.util.BluetoothUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LeDeviceListAdapter extends BaseAdapter {

    /**
     * Owned by the adapter; addDevice checks contains first, so a device equal to one already
     * listed is never added twice.
     */
    private final List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();    //所有的device
    private Activity mContext;
    private List<LightEntity> mDBLightList;     //数据中的灯list
    private BluetoothUtil mBluetoothUtil;

    public LeDeviceListAdapter(Activity context) {
        super();
        mContext = context;
        mBluetoothUtil = BluetoothUtil.getInstance();
        LightDB lightDB = new LightDB(context);
        mDBLightList = lightDB.selectAllLights();
        lightDB.close();
    }

    /**
     * Only a new device triggers a refresh; a repeated scan result leaves both the list and the
     * nickname table untouched.
     */
    public void addDevice(BluetoothDevice device) {
        if (!mDevices.contains(device)) {
            mDevices.add(device);
            notifyDataSetChanged();
        }
    }

    /**
     * No notifyDataSetChanged is called here, so the checkboxes change only at the next refresh.
     */
    public void selectedAll() {
        mBluetoothUtil.addCheckedDevices(mDevices); //所有灯都加入到选中灯集合中
    }

    //在notifyDataSetChanged中更新数据库中的list
    private void updateDBLights() {
        LightDB lightDB = new LightDB(mContext);
        mDBLightList = lightDB.selectAllLights();
        lightDB.close();
    }


    public void clear() {
        mDevices.clear();
        notifyDataSetChanged();
    }

    /**
     * Keeps only the listed devices that appear in devices; for example, A, B, C with devices =
     * [B] leaves [B]. The unchecked devices are collected first and removed in a second pass
     * because removing from mDevices inside its own for-each loop would throw
     * ConcurrentModificationException. The list shrinks without a redraw.
     */
    public void clearUncheckDevices(List<BluetoothDevice> devices) {//devices为选中的灯
        List<BluetoothDevice> temp = new ArrayList<BluetoothDevice>();

        for (BluetoothDevice b : mDevices) {
            //如果选中的设备中不包含b，则把b加到temp中，即将没有选中的设备加到temp中
            if (!devices.contains(b)) {
                temp.add(b);
            }
        }
        //把mDevices中没有选中的设备删除
        for (BluetoothDevice b : temp) {
            mDevices.remove(b);
        }

    }

    /**
     * Searches the stored lights for a MAC equal to the address at position and returns the first
     * match's nickname, or null when none matches; the position must be valid in mDevices.
     */
    public String getNickName(int position) {
        String nickName = null;
        LightEntity lightEntity;

        for (Iterator iterator = mDBLightList.iterator(); iterator.hasNext(); ) {
            lightEntity = (LightEntity) iterator.next();
            if (lightEntity.getMac().equals(mDevices.get(position).getAddress())) {
                nickName = lightEntity.getNick_name();
                break;
            }
        }

        return nickName;
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public BluetoothDevice getItem(int i) {
        return mDevices.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder holder = null;

        // The typeface is loaded from assets only when a row is inflated, so recycled rows reuse
        // the font already set on their views.
        if (view == null) {
            view = mContext.getLayoutInflater().inflate(R.layout.item_device_list, null);
            holder = new ViewHolder();
            holder.ivCheckStatus = view.findViewById(R.id.item_iv_check_status);
            holder.tvDeviceName = view.findViewById(R.id.item_tv_devicename);
            holder.tvDeviceMac = view.findViewById(R.id.item_tv_devicemac);
            Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/laok.ttf");//设置字体
            holder.tvDeviceName.setTypeface(tf);
            holder.tvDeviceMac.setTypeface(tf);
            view.setTag(holder);
        } else holder = (ViewHolder) view.getTag();

        BluetoothDevice device = mDevices.get(i);

        // The checkbox is set on every bind from the singleton, so devices checked elsewhere
        // appear checked the next time the list redraws.
        if (mBluetoothUtil.contains(device)) {
            holder.ivCheckStatus.setImageResource(R.drawable.checkbox_checked);
        } else {
            holder.ivCheckStatus.setImageResource(R.drawable.checkbox_normal);
        }
        holder.tvDeviceName.setText(device.getName());
        holder.tvDeviceMac.setText(device.getAddress());

        //设置显示数据库中存储灯的昵称
        LightEntity lightEntity;
        for (Iterator iterator = mDBLightList.iterator(); iterator.hasNext(); ) {
            lightEntity = (LightEntity) iterator.next();
            if (lightEntity.getMac().equals(device.getAddress())) {
                holder.tvDeviceName.setText(lightEntity.getNick_name());
                break;
            }
        }

        return view;
    }


    /**
     * Reloads the nicknames so a light renamed in the database shows its new name on this refresh.
     */
    @Override
    public void notifyDataSetChanged() {

        updateDBLights();

        super.notifyDataSetChanged();
    }

    private static class ViewHolder {
        ImageView ivCheckStatus;
        TextView tvDeviceName;
        TextView tvDeviceMac;
    }
}
