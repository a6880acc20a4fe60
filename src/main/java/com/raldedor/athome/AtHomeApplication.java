/*
 * Creates one process-wide DataManager when the application starts, so every screen shares the
 * same data through getData.
 */
package com.raldedor.athome;

import android.app.Application;

import com.raldedor.athome.data.DataManager;

public class AtHomeApplication extends Application {

	private static DataManager data;

	@Override
	public void onCreate(){
		super.onCreate();
	if (data == null) {
		data = new DataManager(this);
	}

}
	public DataManager getData() {
		return data;
	}
}
