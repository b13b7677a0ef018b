package com.fw.abl.activity;

import com.fw.gps.util.AppConfig;

/**
 * The warnings of one device (the "deviceId" extra, else the selected device), listed, paged and
 * deleted as Message does.
 */
public class DeviceMessage extends Message {

	@Override
	protected int ownerId() {
		return getIntent().getIntExtra("deviceId",
				AppConfig.getInstance(this).getSelectedDevice());
	}

	@Override
	protected int ownerType() {
		// Owner type 1 pairs ownerId with a device id.
		return 1;
	}
}
