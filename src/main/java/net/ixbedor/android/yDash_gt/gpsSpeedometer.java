/*
 * Turns GPS fixes into a speed reading and a distance count for a cockpit display and a serial
 * port. startUsingGps registers this object for GPS updates with no time or distance throttling.
 * Each fix then starts a worker thread that finds the speed in km/h, smooths it and posts it
 * through uiHandler. The same worker sends travelled distance to the port in 10 m steps. A
 * watchdog thread raises the cockpit speed alert once no fix has come for gpsTimeout ms. The
 * threads share location, prevLocation, speedAlert and locationChangeChrono without locking, and
 * setCockpitReference should be called before fixes arrive.
 */
package net.ixbedor.android.yDash_gt;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class gpsSpeedometer extends Service implements LocationListener {

	/**
	 * Gates every debug log call in this class.
	 */
	boolean D = false;

	Cockpit cockpit;

	SerialCommunicationAndroid port;

	Context mContext;

	Handler uiHandler;

	boolean isNetworkEnabled = false;

	boolean canGetLocation = false;

	Location location;

	/**
	 * Smoothed speed in whole km/h, the value sent to the cockpit and the port.
	 */
	int speed = 0;

	/**
	 * Unsmoothed speed of the latest fix, truncated to whole km/h.
	 */
	int rawSpeed;

	boolean metric = true;

	double latitude;

	double longitude;

// Declaring a Location Manager
	private LocationManager locationManager;

	// The minimum distance to change Updates in meters
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;

	// The minimum time between updates in milliseconds
	private static final long MIN_TIME_BW_UPDATES = 0;

	// variabile booleana per attivare/disattivare il GPS
	static boolean running;

	/**
	 * Wall-clock time of the latest fix; the watchdog measures the GPS timeout from it.
	 */
	long locationChangeChrono;

	long averageFixTimeElapsed;

	double distance;
	/**
	 * Metres travelled but not yet reported as whole decametres.
	 */
	double distanceCounter;

	double lastDistance;

	double lastChrono;

	double speedChrono;

	int fix = 0;

	double prevLatitude;
	double prevLongitude;

	long elapsedTime;

	Location prevLocation;

	Timer mTimer1;
	TimerTask mTt1;
	private Handler mTimerHandler = new Handler();
	boolean speedAlert = false;
	boolean threadRunning = false;
	
	/**
	 * Two-slot window holding the previous and the newest speed for the moving average.
	 */
	private final double[] average = new double[2];

	// timeout che mi fa dichiarare il GPS perso (perchè inutilizzabile) quando viene superato.
	private long gpsTimeout = 5000;

	// sotto questa soglia non filtro la velocità
	private static final double minSpeedAverage = 20;

	public gpsSpeedometer(Context context, Handler handler, SerialCommunicationAndroid thePort) {

		mContext = context;

		uiHandler = new Handler();

		port = thePort;

		locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);

	}

	public boolean isGpsEnabled() {
		// getting GPS status
		if ( locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
			return true;
		} else {

			return false;

		}
	}

	public void startUsingGps() {

		// running is static, so updates are requested at most once while any instance is running.
		if ( !running ) {
			// location change listener
			try {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
						MIN_TIME_BW_UPDATES,
						MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
				running = true;
			} catch (SecurityException e) {
				Toast.makeText(mContext, "GPS permission missing!", Toast.LENGTH_LONG).show();
			}
		}

	}

	public void setCockpitReference(Cockpit cockpit) {
		this.cockpit = cockpit;
	}

	@Override
	public void onLocationChanged(final Location location2) {
		fix++;
		location = location2;
		locationChangeChrono = System.currentTimeMillis();

		// Only one watchdog is started at a time; it is started again after it fires.
		if( !threadRunning)
			new gpsThread();

		new locationProcessThread(location2);

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if ( D ) Log.d("new location", "statusChanged" + status);

	}

	public double getLatitude() {

		if ( location != null ) {
			latitude = location.getLatitude();
		}

		// return latitude
		return latitude;
	}

	public double getLongitude() {

		if ( location != null ) {
			longitude = location.getLongitude();
		}

		// return longitude
		return longitude;
	}
	
	/**
	 * Shifts the window left and stores the new value last. Unfiltered, the window is overwritten
	 * with the new value, so the result is just that value truncated. Filtered example: window 40
	 * then input 50 gives (40+50)/2 = 45. The cockpit and port are updated on the handler's
	 * thread.
	 */
	private void setSpeed(double speedFullPrecision, boolean doFilter) {
		
		//moving average over the last readings
		for ( int i = 0; i < average.length-1 ; i++ ) {
			average[i] = average[i+1];
		}

		average[average.length-1] = speedFullPrecision;

		if ( !doFilter ) {
			for ( int i = 0; i < average.length ; i++ ) {
				average[i] = speedFullPrecision;
			}
		}

		double sum = 0;
		for ( int i = 0; i < average.length ; i++ ) {
			sum += average[i];
		}
		speed =(int) (sum / average.length);
		
		if ( cockpit != null ) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if(port != null) port.SetSpeedFromGps(speed);
					cockpit.setSpeed( speed, rawSpeed );
				}
			});
		} else {
			if ( D ) Log.d("GPS ", "cockpit reference is null!!");
		}

	}

	private double distance(double lat1, double lon1, double lat2, double lon2) {
		double theta = lon1 - lon2;
		// Spherical law of cosines. The result is the central angle between the two points.
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
		dist = Math.acos(dist);
		dist = rad2deg(dist);
		// Degrees of arc become statute miles: 60 nautical miles per degree times 1.1515.
		dist = dist * 60 * 1.1515;

		// Miles become kilometres when metric is set, otherwise nautical miles.
		if ( metric )
			dist = dist * 1.609344;
		else
			dist = dist * 0.8684;
		return (dist);
	}

	private float filter(float data1, float data2, int filterStep) {
		if ( Float.isNaN(data1) ) {
			return data2;
		}
		if ( Float.isNaN(data2) ) {
			return data1;
		}
		// Exponential smoothing: with filterStep 4, the result is 3/4 of data1 plus 1/4 of data2.
		return (float) (data1 * (1 - 1 / (double) filterStep) + data2 / (double) filterStep);
	}

	public void stopUsingGPS() {
		if ( locationManager != null ) {
			locationManager.removeUpdates(this);
			running = false;
		}
		
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				// Dereferences cockpit, so setCockpitReference must have been called first.
				cockpit.setSpeedAlert(false);
			}
		});
	}

	public void setMetric(boolean metric) {
		this.metric = metric;
	}

	/*	:::	This function converts decimal degrees to radians						:::*/
	private double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	/*	:::	This function converts radians to decimal degrees						:::*/
	private double rad2deg(double rad) {
		return (rad * 180.0 / Math.PI);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	class gpsThread implements Runnable {

		Thread t;

		gpsThread() {
			t = new Thread(this, "Thread");
			t.start();
		}

		// This is the entry point for the second thread.
		public void run() {
			threadRunning = true;
			// Busy-waits while fixes keep arriving within gpsTimeout, or while GPS is stopped. It
			// exits only when running and 5 s have passed without a fix.
			while (System.currentTimeMillis() - locationChangeChrono < gpsTimeout || !running) {

			}
			//gps timeout (check when the gps don't send new data anymore)
			speedAlert = true;
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					cockpit.setSpeedAlert(speedAlert);
				}
			});
			threadRunning = false;
		}
	}

	class locationProcessThread implements Runnable {

		Thread t;

		locationProcessThread(Location loc) {
			t = new Thread(this, "Thread");
			t.start();
		}

		// This is the entry point for the second thread.
		public void run() {
			if ( D )            Log.d("new location", "---------------start--fix-N " + fix);
			if ( prevLocation != null ) {
				// Uses the fixes' own timestamps, in ms, rather than arrival time.
				elapsedTime = location.getTime() - prevLocation.getTime();
				distance = location.distanceTo(prevLocation);
				if ( D )                Log.d("new location", "Time Elapsed since last location = " + elapsedTime + " millis");
				if ( D )                Log.d("new location", "distance from last location = " + distance + " meters");
				distanceCounter += distance;
				if ( distanceCounter > 10 ) {
					// Example: 27 m accumulated sends 2 decametres and keeps 7 m for the next fix.
					final int distanceToAdd = (int) (distanceCounter / 10);
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							if(port != null) port.addDecameters(distanceToAdd);
						}
					});

					distanceCounter -= distanceToAdd * 10;
				}

			}
			// The first fix after a timeout clears the alert on the UI thread.
			if(speedAlert) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						speedAlert = false;
						cockpit.setSpeedAlert(speedAlert);
					}
				});

			}
			if ( location.hasSpeed() ) {
				// Provider speed is in m/s; multiplying by 3.6 gives km/h.
				double calculatedSpeed = location.getSpeed() * 3.6d;
				rawSpeed = (int) (calculatedSpeed);
				// Below minSpeedAverage km/h the reading bypasses averaging, so low speeds show
				// immediately.
				if ( calculatedSpeed > minSpeedAverage )
					setSpeed(calculatedSpeed, true);
				else
					setSpeed(calculatedSpeed, false);
				if ( D )
					Log.d("new location", "location has speed, raw value = " + rawSpeed );
			} else if ( elapsedTime > 0 ) {
				// Metres per millisecond times 3600 gives km/h, for example 50 m in 2000 ms is 90
				// km/h. On the first fix elapsedTime is still 0, so no speed is set.
				double calculatedSpeed = distance / (double) elapsedTime * 3600;
				rawSpeed = (int) (calculatedSpeed);
				if ( calculatedSpeed > minSpeedAverage )
					setSpeed(calculatedSpeed, true);
				else
					setSpeed(calculatedSpeed, false);
				if ( D )
					Log.d("new location", "location has NOT speed, raw value = " + rawSpeed );
			}
			if ( D ) Log.d("new location", "---------------end----fix-N " + fix);
			// Kept so the next fix can compute distance and elapsed time.
			prevLocation = location;
		}
	}

}
