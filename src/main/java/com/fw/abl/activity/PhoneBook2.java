/*
 * Shows a device's phone book as a fixed list of fifteen slots and opens an editor for the tapped
 * slot. onCreate builds the list and adapter over the shared contacts list, then requests
 * GetDeviceSetInfo for the selected device. onResponse hands the parsed JSON to
 * applyPhoneBookData, which rebuilds contacts and refreshes the adapter. A tap passes that slot's
 * fields and the avatar base URL to PhoneBook2Edit, and when that screen returns RESULT_OK the
 * phone book is requested again without a progress dialog.
 */
package com.fw.abl.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fw.devicesettings.R;
import com.fw.gps.model.PhoneBookEntry;
import com.fw.gps.model.XCRoundImageView;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.ImageLoader;
import com.fw.gps.util.WebServiceClient;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneBook2 extends Activity implements WebServiceClient.ResponseListener{

    private ContactAdapter adapter;
    /**
     * Filled by applyPhoneBookData and read by the adapter and the click handler; each position
     * holds slot number minus one, so position 0 is slot 1.
     */
    private List<PhoneBookEntry> contacts;
    private ListView listView;
    private String phoneBookData;
    /**
     * Prefix taken from the PHBXURL field; avatar file names are appended to it both in the list
     * rows and in the editor.
     */
    private String baseUrl;
    private ImageLoader imageLoader;

    /**
     * Request id 0 comes back as statusCode in onResponse, which acts only on 0.
     */
    private void requestPhoneBook(boolean showDialog){
        WebServiceClient request=new WebServiceClient(this,0,showDialog,"GetDeviceSetInfo");
        HashMap<String,Object> properties=new HashMap<>();
        properties.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
        request.addListener(this);
        request.requestAsync(properties);
    }

    private void applyPhoneBookData(JSONObject json) {
        // Rebuilt from scratch as fifteen empty entries numbered 1 to 15, so every slot appears
        // even when the server sends nothing for it.
        contacts.clear();
        for (int i=0;i<15;i++){
            PhoneBookEntry contact=new PhoneBookEntry();
            contact.index=i+1;
            contacts.add(contact);
        }
        try {
            if (json.getInt("state") == 0){
                if (json.has("PHBXURL")){
                    this.baseUrl=json.getString("PHBXURL");
                }
                // Reads keys PHBX1 to PHBX15; each value is "slot,name,phone,avatar", and the
                // target slot comes from the first field, not from the key. For example PHBX4 =
                // "2,Ann,555,a.png" fills contacts.get(1) with name Ann, phone 555 and avatar
                // a.png, while a first field of 16 or more is skipped.
                for (int i=1;i<16;i++){
                    if (json.has("PHBX"+i) && json.getString("PHBX"+i).length()>0){
                        phoneBookData+="-"+json.getString("PHBX"+i);
                        String[] parts=json.getString("PHBX"+i).split(",");
                        if (parts.length>0 && Integer.parseInt(parts[0])<16){
                            PhoneBookEntry contact=contacts.get(Integer.parseInt(parts[0])-1);
                            if (parts.length>1) contact.name=parts[1];
                            if (parts.length>2) contact.phone=parts[2];
                            if (parts.length>3) contact.avatar=parts[3];
                        }
                    }
                }
            }
        }
        catch (JSONException ex){
            // A JSON error stops parsing at that key and keeps the entries filled so far; the
            // adapter below is still refreshed.
            ex.printStackTrace();
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResponse(String command, int statusCode, String response) {
        if (statusCode==0){
            try {
                JSONObject json=new JSONObject(response);
                applyPhoneBookData(json);
            }
            catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // PhoneBook2Edit sets RESULT_OK only after the device confirms the save, so only then is
        // the list reloaded.
        if (resultCode==RESULT_OK){
            requestPhoneBook(false);
        }
    }

    private class ContactAdapter extends BaseAdapter {
        private Context context;
        public ContactAdapter(Context context){
            this.context=context;
        }
        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout view = null;
            if (convertView == null) {
                view = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.phone_book_2_item,
                        parent,false);
            } else {
                view = (RelativeLayout) convertView;
            }
            TextView textName= (TextView) view.findViewById(R.id.text_name);
            // The name is shown only when the slot has a phone number; a slot with a name but no
            // phone shows the placeholder name.
            if (contacts.get(position).phone!=null && contacts.get(position).phone.length()>0){
                textName.setText(contacts.get(position).name);
            }
            else{
                textName.setText(R.string.phone_book_name);
            }
            TextView textPhone= (TextView) view.findViewById(R.id.text_phone);
            if (contacts.get(position).phone!=null && contacts.get(position).phone.length()>0){
                textPhone.setText(contacts.get(position).phone);
            }
            else{
                textPhone.setText(R.string.phone_book_phone);
            }
            XCRoundImageView imageAvatar= (XCRoundImageView) view.findViewById(R.id.image_avatar);
            if (contacts.get(position).avatar!=null && contacts.get(position).avatar.length()>0){
                imageLoader.loadImage(imageAvatar,baseUrl+contacts.get(position).avatar,0);
            }
            else{
                // A recycled row may still carry another contact's avatar, so both the tag and the
                // image are reset here.
                imageAvatar.setTag("");
                imageAvatar.setImageResource(R.drawable.face_default);
            }

            return view;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.phone_book_2);
        imageLoader=ImageLoader.getInstance(this);
        findViewById(R.id.button_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Must exist before the adapter is attached, because getCount reads its size.
        contacts=new LinkedList<>();
        listView=(ListView)findViewById(R.id.list_view);
        adapter=new ContactAdapter(this);
        listView.setAdapter(adapter);
        listView.setCacheColorHint(0);
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent=new Intent(PhoneBook2.this, PhoneBook2Edit.class);
                intent.putExtra("index",contacts.get(position).index);
                intent.putExtra("name",contacts.get(position).name);
                intent.putExtra("phone",contacts.get(position).phone);
                intent.putExtra("imgUrl",PhoneBook2.this.baseUrl);
                intent.putExtra("avatar",contacts.get(position).avatar);
                // onActivityResult checks only the result code, not this request code.
                startActivityForResult(intent,1);
            }
        });
        // The first load shows the progress dialog; the reload after an edit does not.
        requestPhoneBook(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
