/*
 * Keeps BLE links to paired wrist bands: a filtered scan admits paired devices by name and address
 * and queues them, and a periodic ticker event advances a per-address state machine and starts a
 * queued connection only while no device is in a connecting state. GATT callbacks take each
 * DeviceState through service discovery, a characteristic read and notification enabling. After
 * that, each new data packet is decoded on a serial background executor into heart rate, RR,
 * acceleration, steps, battery, device info or emergency readings, which go to the sensor batcher,
 * the analyzer, the event bus and the latestSamples cache. In multi-device mode the ticker also
 * uploads scan and connection RSSI to the backend, whose reply can queue more devices.
 * deviceStates, connectQueue and latestSamples are shared by the main thread, Bluetooth binder
 * threads and background tasks, and each is guarded by its own monitor; connectService must run
 * first because it sets the scanner, scan settings and serviceActive.
 */
package com.nortanix.nortanix.services.sensors.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.analysis.AlertDispatcher;
import com.nortanix.nortanix.analysis.VitalsAnalyzer;
import com.nortanix.nortanix.backend.structures.StatusReport;
import com.nortanix.nortanix.support.EmergencyAlerter;
import com.nortanix.nortanix.support.MedianWindow;
import com.nortanix.nortanix.support.WifiWatchdog;
import com.nortanix.nortanix.ble.protocol.BandParser;
import com.nortanix.nortanix.ble.protocol.PacketModels;
import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.model.Elapsed;
import com.nortanix.nortanix.model.HealthEvent;
import com.nortanix.nortanix.model.Measurement;
import com.nortanix.nortanix.model.Reading;
import com.nortanix.nortanix.services.ServiceStarter;
import com.nortanix.nortanix.sound.SoundPlayer;
import com.nortanix.nortanix.util.BatteryAlarmManager;
import com.nortanix.nortanix.util.ByteUtils;
import com.nortanix.nortanix.util.Preferences;
import com.crashlytics.android.Crashlytics;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.primitives.Bytes;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.google.common.primitives.Shorts;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.squareup.otto.Subscribe;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
public class SensorBleService extends Service {
	private static final String LOG_TAG = "a";
	// Threshold to disconnect
	private static int lgThreshold = -90;
	private static int defaultThreshold = -90;
	/**
	 * Overwritten in connectService: 10 on Lollipop and later, 7 before.
	 */
	private static long maxConnections = 2L;
	/**
	 * Counts ticker events since the last notification from any device. onCharacteristicChanged
	 * zeroes it and newTickerEvent increments it; above 600 the process disables Bluetooth and
	 * kills itself. It is static, so one chatty device keeps every device's restart timer at bay.
	 */
	private static long idleTicks = -1L;
	/**
	 * In multi-device mode a newly visible device is only reported as visible RSSI while its
	 * sightings span no more than this; after that it is queued for connection.
	 */
	private static long recentWindowMs = 30L * 1000L;
	// Disconnect when there was no internet connection for longer than noInternetTimeoutMs.
	private static long noInternetTimeoutMs = 60L * 1000L;
	/**
	 * Used twice: RR and acceleration samples are kept only within this window after the last
	 * nonzero heart rate, and the ticker drops a Disconnected device not seen for longer than
	 * this.
	 */
	private static long packetWindowMs = 5L * 1000L;
	/**
	 * Standard client characteristic configuration descriptor; enableNotifications writes the
	 * notification-enable value to it on the data characteristic.
	 */
	private static final UUID clientConfigDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// Service related UUIDs
	private static final UUID serviceUuid = UUID.fromString("6a4e4800-667b-11e3-949a-0800200c9a66");
	/**
	 * Only used in the scan filter; the GATT service used after connecting is serviceUuid.
	 */
	private static final UUID scanServiceUuid = UUID.fromString("6a4e3e10-667b-11e3-949a-0800200c9a66");
	/**
	 * Read once after discovery; afterwards its notifications carry every band packet.
	 */
	private static final UUID dataCharacteristicUuid = UUID.fromString("6a4e4803-667b-11e3-949a-0800200c9a66");
	/**
	 * Written by writeCommand with keep-alive and time-sync frames.
	 */
	private static final UUID commandCharacteristicUuid = UUID.fromString("6a4e4801-667b-11e3-949a-0800200c9a66");
	/**
	 * Both thresholds are -90, so the model check gives -90 either way. connectService and
	 * setRssiThreshold overwrite it for all devices.
	 */
	public static int rssiThreshold = Build.MODEL.equals("LG-K430") ?
			lgThreshold : defaultThreshold;
	/**
	 * Ids for which logPacketTime writes its timestamp log; packets with any other id log nothing.
	 */
	private static final List<Byte> validPacketIds = Arrays.asList((byte) 0x10, (byte) 0x20, (byte) 0x21, (byte) 0xA0, (byte) 0xE0);
	/**
	 * Receives heart rates with confidence above 25 and acceleration magnitudes for its own alert
	 * analysis.
	 */
	private VitalsAnalyzer dataSink = App.getVitalsAnalyzer();
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothLeScanner leScanner = null;
	private boolean scanning = false;
	/**
	 * Set in connectService once Bluetooth is enabled; onHealthEvent relies on it being set.
	 */
	private AlertDispatcher alertDispatcher = null;
	private BluetoothManager bluetoothManager;
	/**
	 * True between a completed connectService and disconnectService. While false the ticker stops
	 * after the WiFi check, and connectService registers on the bus and forgets all devices only
	 * when it is false.
	 */
	private boolean serviceActive = false;
	/**
	 * Recomputed in connectService as three or more paired devices; it delays connecting to newly
	 * visible devices and enables the periodic status upload.
	 */
	public boolean multiDeviceMode = true;
	private static ScanSettings scanSettings;
	private static ScanFilter scanFilter;
	private static List<ScanFilter> scanFilters;
	/**
	 * Cycles through 0..3 in newTickerEvent to choose between the short and the full status
	 * report.
	 */
	private int reportTicks = 0;
	/**
	 * Main-looper handler; connectPending posts each connection attempt through it, so connectGatt
	 * runs on the main thread 100 ms later.
	 */
	Handler handler = new Handler(Looper.getMainLooper());
	private static SensorBleService instance;
	/**
	 * Static flag that keeps one status upload in flight at a time. It is set before a report is
	 * built and cleared on an empty report, on the upload response or failure, and in
	 * connectService and disconnectService.
	 */
	private static boolean reportPending = false;
	/**
	 * Per-address state for every device met by scans, callbacks or backend replies, keyed by the
	 * colon-separated address. Code that walks or changes the map synchronizes on it.
	 */
	private final BiMap<String, DeviceState> deviceStates = HashBiMap.create();
	BatteryAlarmManager batteryReporter = new BatteryAlarmManager();
	/**
	 * Newest value and time of each reading type per colon-separated address; written by
	 * recordSample, pruned by pruneSamples, and guarded by its own monitor.
	 */
	public Map<String, Map<Reading.ReadingType, CachedValue>> latestSamples = new HashMap<>();
	/**
	 * Gathers visible RSSI from scans and, every fourth tick, connection states, until a report is
	 * serialized and cleared.
	 */
	private StatusReport statusReport = new StatusReport();

	/**
	 * Mutable state of one device. connectTimer, writeTimer, idleTimer and disconnectTimer are -1
	 * when idle and count ticker events once set to 0; timeOffset is the phone-minus-watch clock
	 * difference learned from the first user-info packet.
	 */
	private class DeviceState {
		BandParser bandParser = new BandParser();
		String address;
		BluetoothGatt gatt = null;
		ConnectionState state = ConnectionState.Disconnected;
		long disconnectTimer = -1;
		long connectTimer = -1;
		long idleTimer = -1;
		long writeTimer = -1;
		long lastEmergencyTime = 0L;
		long connectedTime = 0L;
		long disconnectedTime = 0L;
		long lastSeenTime = 0L;
		long visibleSince = 0L;
		/**
		 * onReadRemoteRssi disconnects when the median of this window drops below rssiThreshold; a
		 * null median skips the check.
		 */
		MedianWindow rssiWindow = new MedianWindow(1000 * 4);
		int lastRssi = 0;
		/**
		 * Last accepted payload; an identical next payload is dropped as a repeat. Cleared on each
		 * disconnect, so the first packet after reconnecting is always accepted.
		 */
		byte[] lastPacket;
		long timeOffset = 0L;
		int battery = 0;
		/**
		 * Stamped by the ticker on the first tick a device is seen Disconnected and zeroed on
		 * connect; a backend reply queues the device only once this is more than three seconds
		 * old.
		 */
		long disconnectedSince = 0L;
		/**
		 * Phone time of the last nonzero heart rate; RR and acceleration samples are kept only
		 * within packetWindowMs of it.
		 */
		long lastHrTime = -1;
		PacketModels.Version version;

		DeviceState(String address) {
			this.address = address;
		}

		/**
		 * With a GATT object the state becomes Disconnecting and the ticker forces it on the fifth
		 * tick without a disconnected callback; without one it goes straight to ForceDisconnect,
		 * which the next tick turns into Disconnected. disconnectTimer starts at 0 so the ticker
		 * can count.
		 */
		void disconnect() {
			disconnectTimer = 0L;
			lastPacket = null;
			connectTimer = -1;
			if (gatt != null) {
				state = ConnectionState.Disconnecting;
				gatt.disconnect();
			} else {
				state = ConnectionState.ForceDisconnect;
			}
		}

		/**
		 * Equality by address only, so two state objects for one device compare equal in the
		 * connect queue.
		 */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof DeviceState)) {
				return false;
			}
			return ((DeviceState)obj).address.equals(address);
		}
	}

	/**
	 * Insertion-ordered set of devices waiting to connect; scan results and backend replies add to
	 * it and connectPending takes the oldest. This override skips a device when a queued address
	 * contains the new one, which for addresses of equal length means the same address.
	 */
	final UniqueQueue<DeviceState> connectQueue = new UniqueQueue<DeviceState>() {
		@Override
		void addUnique(DeviceState s) {
			for (DeviceState state : this) {
				if (state.address.contains(s.address)) {
					return;
				}
			}
			add(s);
		}
	};
	/**
	 * States left out of the full status report.
	 */
	private List<ConnectionState> reportExcludedStates = Arrays.asList(ConnectionState.ForceDisconnect);
	/**
	 * While any device is in one of these states, connectPending starts no new connection.
	 */
	private List<ConnectionState> connectingStates = Arrays.asList(ConnectionState.Connecting, ConnectionState.WriteAwait, ConnectionState.AutoConnectAwait);

	/**
	 * Creates and stores a Disconnected state on first use, so callers never get null; this is how
	 * scan results, callbacks and backend replies register new devices.
	 */
	private DeviceState getDeviceState(String address) {
		synchronized (deviceStates) {
			if (!deviceStates.containsKey(address)) {
				DeviceState d = new DeviceState(address);
				deviceStates.put(address, d);
				return d;
			}

			return deviceStates.get(address);
		}
	}

	/**
	 * Removes and then puts the state under its address, so a state the ticker dropped from the
	 * map while it waited is stored again.
	 */
	private void putDeviceState(DeviceState s) {
		synchronized (deviceStates) {
			deviceStates.remove(s.address);
			deviceStates.put(s.address, s);
		}
	}

	/**
	 * Returns the instance set in onCreate, or a new object when none exists yet.
	 */
	public static SensorBleService getInstance() {
		if (instance == null) {
			instance = new SensorBleService();
		}

		return instance;
	}

	/**
	 * Mutable holder reused by recordSample, so updates land in place in latestSamples.
	 */
	public class CachedValue {
		public Object value = null;
		public long timestamp = 0L;

		CachedValue() {
		}
	}

	/**
	 * Creates the device map and the holder on first use; each call overwrites value and
	 * timestamp, so the last call wins even if its timestamp is older.
	 */
	void recordSample(String address, Reading.ReadingType rt, Object value, long timestamp) {
		synchronized (latestSamples) {
			if (!latestSamples.containsKey(address)) {
				Map<Reading.ReadingType, CachedValue> entry = new HashMap<>();
				latestSamples.put(address, entry);
			}

			Map<Reading.ReadingType, CachedValue> deviceSamples = latestSamples.get(address);

			if (!deviceSamples.containsKey(rt)) {
				deviceSamples.put(rt, new CachedValue());
			}

			CachedValue oldValue = latestSamples.get(address).get(rt);
			oldValue.value = value;
			oldValue.timestamp = timestamp;
		}
	}

	/**
	 * Implements callback methods for GATT events that the app cares about.  For example,
	 * connection change and services discovered.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		// Runs on a Bluetooth binder thread. Any nonzero status closes the connection and marks
		// the device Disconnected. On connect, a device that was Connecting moves to WriteAwait
		// and must then send a notification before the write timeout, while any other prior state
		// goes straight to Connected; both paths start service discovery, which continues in
		// onServicesDiscovered.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			long currentTime = System.currentTimeMillis();
			Log.d("bledebug", String.format("Device %s - onConnectionStateChange state=%d, status=%d", gatt.getDevice().getAddress(), newState, status));
			BluetoothDevice device = gatt.getDevice();
			DeviceState s = getDeviceState(device.getAddress());
			// Keeps the GATT object returned by connectGatt; the callback's object is adopted only
			// when none is stored.
			if (s.gatt == null) s.gatt = gatt;

			if (status == 0x101) {
				disconnectGatt(gatt);
				s.state = ConnectionState.Disconnected;
				return;
			} else if (status != 0) {
				disconnectGatt(gatt);
				s.state = ConnectionState.Disconnected;
				return;
			}

			if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// The stored and the callback GATT object can differ, so both are closed.
				s.gatt.close();
				gatt.close();
				s.state = ConnectionState.Disconnected;
				Log.d("bledebug", String.format("Device = %s disconnected from GATT server.", device.getAddress()));
				s.lastPacket = null;
				Log.d("bledebug", String.format("Device = %s was Disconnecting before", device.getAddress()));
				s.disconnectTimer = -1;
				s.disconnectedTime = currentTime;
			} else if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.d("bledebug", device.getAddress() + " New State = STATE_CONNECTED, Last State was = " + s.state);
				Log.d("bledebug", String.format("Device = %s connected to GATT server.", device.getAddress()));
				String macAddress =  device.getAddress().replace(":", "");
				// Clears the stored watch version until a device-info packet reports it again.
				App.getSensorBatcher().setWatchVersion(null, macAddress);
				if (s.state == ConnectionState.Connecting) {
					s.state = ConnectionState.WriteAwait;
					s.connectTimer = -1;
					s.writeTimer = 0L;

					App.getInstance().getEventBus().post(
							new Measurement(2,
									Measurement.MeasurementType.PRIMITIVE));
					Log.d("bledebug", device.getAddress() + " Attempting to start service discovery:" +
							gatt.discoverServices());
				} else {
					s.connectTimer = -1;
					s.state = ConnectionState.Connected;
					s.connectedTime = currentTime;
					Preferences.lastConnectedDevice.set(device.getAddress());
					Log.d("bledebug", device.getAddress() + " Attempting to start service discovery:" +
							gatt.discoverServices());
				}
				s.lastSeenTime = currentTime;
				s.disconnectedSince = 0L;
				Log.d("bledebug", String.format(Locale.ENGLISH, "Device=%s connected (state machine count=%d paired count=%d bound count=%d)", device.getAddress(), deviceStates.size(), Preferences.pairedDevices.get().size(), bluetoothAdapter.getBondedDevices().size()));
			}
		}

		// On success reads the data characteristic, and its completion enables notifications. On
		// failure the GATT object is stored first so disconnect() can call disconnect on it.
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.d("bledebug", String.format("Device %s no of services discovered: %d", gatt.getDevice().getAddress(), gatt.getServices().size()));
				readSensor(gatt);

			} else {
				Log.w("bledebug", "onServicesDiscovered FAILED received: " + status);
				DeviceState d = getDeviceState(gatt.getDevice().getAddress());
				d.gatt = gatt;
				putDeviceState(d);
				d.disconnect();
			}
		}

		// The read value itself is not used; success only moves the setup on to
		// enableNotifications, and failure disconnects as after a failed discovery.
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				enableNotifications(gatt);
			} else {
				Log.d("bledebug", "GATT_SUCCESS = FALSE");
				DeviceState d = getDeviceState(gatt.getDevice().getAddress());
				d.gatt = gatt;
				putDeviceState(d);
				d.disconnect();
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		}

		// Entry point for every band packet. The first notification after connecting ends the
		// WriteAwait handshake: the write timer stops, the parser is reset and the device becomes
		// Connected. Packets then need a valid header and must differ from the previous payload
		// before they go, with the phone arrival time, to handlePacket on the serial AsyncTask
		// executor, which keeps their order and moves parsing off the binder thread.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			long currentTime = System.currentTimeMillis();
			// Any notification from any device resets the global count that leads to the process
			// restart.
			idleTicks = 0;
			DeviceState s = getDeviceState(gatt.getDevice().getAddress());
			s.lastSeenTime = currentTime;
			if (s.state == ConnectionState.WriteAwait) {
				s.writeTimer = -1;
				s.bandParser.reset();
				s.lastEmergencyTime = 0L;
				s.state = ConnectionState.Connected;
				Preferences.lastConnectedDevice.set(gatt.getDevice().getAddress());
				App.getInstance().getEventBus().post(
						new Measurement(2,
								Measurement.MeasurementType.PRIMITIVE, gatt.getDevice().getAddress()));
			}
			byte[] data = characteristic.getValue();

			logPacketTime(s.address, data);

			BandParser.ParsedPacket header = s.bandParser.parseMagicPacket(data);
			if (header == null || !header.isValid()) {
				Log.d("BLEHEADER", "Invalid header");
				return;
			}

			// Don't retain repeated identical packets
			if (Arrays.equals(data, s.lastPacket)) {
				Log.d("BLEHEADER", "Repeated data");
				return;
			}
			// Only valid, non-repeated packets reset idleTimer, which holds off the idle
			// disconnect of a Connected device for another ten ticks.
			s.idleTimer = 0L;
			s.lastPacket = data;

			// Packets of a device that is Disconnecting or otherwise not Connected stop here.
			if (s.state == ConnectionState.Connected) {
				new AsyncTask() {
					@Override
					protected Void doInBackground(Object[] objects) {
						handlePacket((byte[]) objects[0], (String)objects[1], (Long) objects[2]);
						return null;
					}
				}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, data, gatt.getDevice().getAddress(), currentTime);
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorRead(gatt, descriptor, status);
			Log.d("bledebug", gatt.getDevice().getAddress() + " onDescriptorRead received: " + status + " " + descriptor);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorWrite(gatt, descriptor, status);
			Log.d("bledebug", gatt.getDevice().getAddress() + " onDescriptorWrite received: " + status + " " + descriptor);
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			super.onReliableWriteCompleted(gatt, status);
			Log.d("bledebug", gatt.getDevice().getAddress() + " onReliableWriteCompleted received: " + status);
		}

		// Requested by writeCommand on every keep-alive and time sync. Each successful reading is
		// batched with the watch-clock time, phone time minus timeOffset, and added to the median
		// window. The device is disconnected when the median falls below rssiThreshold or the
		// phone has had no internet for more than noInternetTimeoutMs; with threshold -90 a median
		// of -88 keeps the link and -92 drops it.
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			super.onReadRemoteRssi(gatt, rssi, status);
			long currentTime = System.currentTimeMillis();
			if (status != BluetoothGatt.GATT_SUCCESS) {
				Log.w(LOG_TAG, "onReadRemoteRssi received: " + status);
				return;
			}
			String address = gatt.getDevice().getAddress();
			String macToSend =  address.replace(":", "");
			DeviceState d = getDeviceState(address);
			long rssiTime = currentTime - d.timeOffset;
			d.rssiWindow.add(rssi);
			d.lastRssi = rssi;
			App.getSensorBatcher().addGwrqReading(rssi, rssiTime, macToSend);
			Integer medianRssi = d.rssiWindow.median();
			Log.d("bledebug",String.format("Device = %s RSSI = %d, median = %d", d.address, rssi, medianRssi));
			if (medianRssi == null) {
				Log.d("rssiCheck",String.format("Device = %s RSSI = NULL", d.address));
			} else {
				Log.d("rssiCheck",String.format("Device = %s RSSI = %d, median = %d", d.address, rssi, medianRssi));
				Log.d("THRESHOLD","CURRENT THRESHOLD = " + rssiThreshold);
				boolean shouldDisconnect = false;
				if (medianRssi < rssiThreshold) {
					Log.d("bledebug",String.format("Device = %s Bad connection (RSSI=%d) - should close objid=%d",
							d.address, medianRssi, System.identityHashCode(d)));
					shouldDisconnect = true;
				}
				if (!Preferences.internetConnected.get()) {
					if (currentTime - Preferences.lastInternetTime.get() > noInternetTimeoutMs) {
						Log.d("bledebug",String.format("Device = %s disconnecting NO-INTERNET-CONNECTION - should close objid=%d", d.address, System.identityHashCode(d)));
						shouldDisconnect = true;
					}
				}
				if (shouldDisconnect) {
					d.connectTimer = -1;
					d.disconnect();
				}
			}
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			super.onMtuChanged(gatt, mtu, status);
			Log.d("bledebug", gatt.getDevice().getAddress() + " onMtuChanged received: " + status + " mtu = " + mtu);
		}
	};

	public BluetoothManager getBluetoothManager() {
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) App.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
		}
		return bluetoothManager;
	}

	private BluetoothAdapter getBluetoothAdapter() {
		if (this.bluetoothAdapter == null) {
			this.bluetoothAdapter = getBluetoothManager().getAdapter();
		}

		return this.bluetoothAdapter;
	}

	/**
	 * Binding is not supported; the null binder rejects bind requests.
	 */
	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(LOG_TAG, "BIND!");
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	/**
	 * START_STICKY asks the system to recreate the service after it is killed; connection work
	 * starts in connectService, not here.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(LOG_TAG, "START!");
		return START_STICKY;
	}

	/**
	 * Closes every GATT connection and then broadcasts a request through ServiceStarter to start
	 * the service again.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(LOG_TAG,"KILLED!");
		disconnectService();
		ServiceStarter.broadcastStart(this);
	}

	/**
	 * Disconnects and closes at once; a closed GATT object gets no further callbacks, so callers
	 * set the device state themselves.
	 */
	public void disconnectGatt(BluetoothGatt g) {
		if (g != null) {
			g.disconnect();
			g.close();
		}
	}

	/**
	 * Logging only. Byte 1 is the packet id, byte 2 a counter and bytes from 3 a little-endian
	 * timestamp. Ids 0x20 and 0x21 carry an 8-byte count divided by 10000 and added to a fixed
	 * calendar base; ids 0x10 and 0xA0 carry 4-byte seconds from another base, and 0xA0 a second
	 * 4-byte value at byte 7. Payloads shorter than three bytes, or with other ids, log nothing.
	 */
	private void logPacketTime(String address, byte[] data) {
		if (data == null || data.length < 3) {
			return;
		}
		final byte packetId = data[1];
		// Bytes are signed, so adding 128 maps -128..127 onto 0..255: 0x00 logs 128 and 0x80 logs
		// 0.
		final int packetNo = data[2] + 128;

		DateFormat dateFormat = DateFormat.getDateTimeInstance();
		long r = 0L;
		long g = 0L;

		switch (packetId) {
			case 0x21:
			case 0x20:
				java.util.Calendar gc = new GregorianCalendar(1, Calendar.JANUARY, 3);
				TimeZone tz = gc.getTimeZone();
				long tzOffset = tz.getRawOffset();
				long uTime = gc.getTime().getTime() + tzOffset;

				r = Longs.fromByteArray(ByteUtils.reverse(Arrays.copyOfRange(data, 3, 3+8))) / 10000 + uTime;
				break;
			case 0x10:
			case (byte) 0xA0:
				java.util.Calendar gd = new GregorianCalendar(1989, Calendar.DECEMBER, 31);
				TimeZone tz1 = gd.getTimeZone();
				long tzOffsetD = tz1.getOffset(gd.getTimeInMillis());
				long timeOffset = gd.getTime().getTime() + tzOffsetD;
				byte[] pad = {0,0,0,0};

				// Four leading zero bytes widen the 4-byte big-endian value to a non-negative
				// long.
				byte[] rb = Bytes.concat(pad, ByteUtils.reverse(Arrays.copyOfRange(data, 3, 3+4)));

				// Interpret as seconds
				r = Longs.fromByteArray(rb) * 1000 + timeOffset;

				if (packetId == (byte) 0xA0 && data.length >= 7) {
					byte[] pb = Bytes.concat(pad, ByteUtils.reverse(Arrays.copyOfRange(data, 7, 7 + 4)));
					g = Longs.fromByteArray(pb) * 1000 + timeOffset;
				}
				break;
		}

		String dateString = dateFormat.format(new Date(r));

		if (!validPacketIds.contains(packetId)) {
			dateString = "???";
			r = 0L;
		}

		if (r != 0L) {
			Log.d("timeDEV", String.format("%s - packetID=%02x counter=%04d, epoch=%d (%s) GUID=%x ", address, packetId, packetNo, r, dateString, g));
		}
	}

	/**
	 * Runs on the serial executor and is synchronized on the service, so it never overlaps the
	 * ticker. The batcher gets the colon-free address, while the cache and event bus get the colon
	 * form. Remote timestamps are shifted once a positive timeOffset is known: a watch running
	 * 2000 ms behind has its sample at watch time 10000 stored as 12000.
	 */
	private synchronized void handlePacket(byte[] data, String address, long currentTime) {
		// Only logs a stack trace; processing goes on even on the main thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Log.d(LOG_TAG, "Executing database operation on main thread", new Throwable());
		}

		DeviceState s = getDeviceState(address);

		if (s.bandParser.hasMagicByte(data)) {
			PacketModels.PacketType packetType = s.bandParser.parseType(data);
			String macToSend = address.replace(":", "");
			long dataTime = 0L;
			long timeDiff = 0L;

			switch (packetType) {
				// User-info packets carry steps, battery and calories. A negative sync timestamp
				// drops the packet, and a battery reading the batcher refuses ends processing
				// before calories and steps.
				case USER_INFO:
					dataTime = s.bandParser.syncTimestamp(data);

					if (dataTime < 0) {
						return; // invalid timestamp
					}

					PacketModels.StepCount sc = s.bandParser.parseStepCount(data);
					long stepTime = sc.getTimestamp();
					int percentage = (int) s.bandParser.parseBattery(data).getLevel();
					if (!App.getSensorBatcher().addBatteryReading(percentage, stepTime, macToSend)) {
						break;
					}

					timeDiff = currentTime - stepTime;

					// A positive timeOffset stays fixed; with offset 3000 and a new difference of
					// 9000 the drift is -6000, which is only logged. A zero or negative offset is
					// replaced on every packet.
					if (s.timeOffset <= 0) {
						s.timeOffset = timeDiff;
						Log.d("timeDEV", String.format("UserInfo - watch offset for %s is %d seconds.", address, s.timeOffset / 1000L));
					} else {
						timeDiff = s.timeOffset - timeDiff;
						if (Math.abs(timeDiff) > 5000) {
							Log.d("timeDEV", String.format("Time offset for watch %s, changed by %d!", address, timeDiff));
						}
					}

					long sSteps = sc.getSteps();
					PacketModels.Version ver = s.version;
					short calories = s.bandParser.parseCalories(data);

					if (calories > 0) {
						recordSample(address, Reading.ReadingType.CALORIES, calories, currentTime);
						App.getSensorBatcher().addCalReading(calories, currentTime, macToSend);
					}

					// Step counts outside 0..49999 are reported as exceptions instead of being
					// recorded.
					if (sSteps >= 50000 || sSteps < 0) {
						Log.w("pairDevice", "PROBLEMATIC VALUE STEPS = " + sSteps + " Time = " + stepTime);
						String problem = "problematic steps values = " + sSteps + " Time = " + stepTime;
						String errorMessage = App.getInstance().getResources().getString(R.string.job_crashlytics_tab)
								+ LOG_TAG + " " + App.getInstance().getResources().getString(R.string.reason_crashlytics_tab)
								+ problem;
						Crashlytics.getInstance().core.logException(new Exception(errorMessage));
					} else {
						Log.d("pairDevice", "STEPS = " + sSteps + " Time = " + currentTime);
						recordSample(address, Reading.ReadingType.STEPS, sSteps, currentTime);
						App.getSensorBatcher().addStepsReading(sSteps, currentTime, macToSend);
					}

					Log.d("pairDevice", "BATTERY = " + percentage);
					s.battery = percentage;
					recordSample(address, Reading.ReadingType.BATTERY, percentage, currentTime);

					// The low-battery check runs as an app task, away from the packet thread.
					final String base = macToSend;
					final int newPercentage = percentage;
					App.getInstance().runTask(() -> batteryReporter.alertIfLow(base, newPercentage));
					break;

				// A nonzero heart rate below 200 goes to the batcher with a quality flag of 1 when
				// quality exceeds 45; if it is accepted, the analyzer gets it only when confidence
				// exceeds 25. The event bus gets every value, zero included. Each nonzero value
				// refreshes lastHrTime, which gates RR and acceleration data.
				case HR:
					PacketModels.HeartRateInfo hri = s.bandParser.parseHeartRate(data);
					Log.d("pairDevice","HR = " + hri.getHeartRate() + " Confidence = " + hri.getQuality() + " Time = " + hri.getTimestamp() + " " + address);
					int hr = hri.getHeartRate();
					long remoteTimestamp = hri.getTimestamp();
					int hrConfidence = hri.getQuality();
					if (hr != 0) s.lastHrTime = currentTime;

					if (s.timeOffset > 0) {
						remoteTimestamp = remoteTimestamp + s.timeOffset;
					}

					if (hr != 0 && hr < 200 && App.getSensorBatcher().addHeartRateReading(hr, hri.getQuality() > 45 ? 1 : 0, hri.getQuality(), remoteTimestamp, macToSend)) {
						if (hrConfidence > 25) {
							dataSink.onHeartRateSample(hr, remoteTimestamp, macToSend);
						}
						recordSample(address, Reading.ReadingType.HR, hr, currentTime);
					}

					App.getInstance().getEventBus().post(new Reading(Reading.ReadingType.HR, hr, address));

					break;
				// The interval in milliseconds becomes seconds rounded to four decimals by
				// formatting and reparsing, so 812.34567 becomes 0.8123; English symbols keep '.'
				// so parseDouble accepts the text. Intervals of 0, of 10 s or more, or arriving
				// more than packetWindowMs after the last heart rate are dropped.
				case RR:
					PacketModels.RrInfo ri = s.bandParser.parseRrInfo(data);
					double rrMs = ri.getRr();
					remoteTimestamp = ri.getTimestamp();
					int rrConfidence = ri.getConfidence();
					DecimalFormat decimalFormat = new DecimalFormat("##.####", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
					double beatTimeSec = Double.parseDouble(decimalFormat.format(rrMs / 1000));

					if (s.timeOffset > 0) {
						remoteTimestamp = remoteTimestamp + s.timeOffset;
					}

					if (beatTimeSec != 0 && beatTimeSec < 10 && s.lastHrTime > currentTime - packetWindowMs) {
						if (App.getSensorBatcher().addRrReading(beatTimeSec, remoteTimestamp, macToSend, rrConfidence)) {
							App.getInstance().getEventBus().post(new Reading(Reading.ReadingType.RR,
									beatTimeSec, address));
						}
					}

					break;
				// Axes are divided by 1000, while the magnitude is used as the parser returns it.
				// Samples with a magnitude of 100 or more, or outside packetWindowMs of the last
				// heart rate, are dropped; kept ones go to fall detection, the batcher and the
				// event bus.
				case ACC_ABS:
				case ACC_DELTA:
					ArrayList<PacketModels.AccSample> al = s.bandParser.parseAccelerometer(data);
					if (al == null) {
						return;
					}

					for (PacketModels.AccSample sample : al) {
						double x = (double) sample.getX() / 1000;
						double y = (double) sample.getY() / 1000;
						double z = (double) sample.getZ() / 1000;
						double m = sample.getMagnitude();
						remoteTimestamp = sample.getTimestamp();

						if (s.timeOffset > 0) {
							remoteTimestamp = remoteTimestamp + s.timeOffset;
						}

						if (m < 100) {
							if (s.lastHrTime > currentTime - packetWindowMs) {
								dataSink.onFallMagnitude(m, remoteTimestamp, macToSend);
								App.getSensorBatcher().addAccelerationReading(x, y, z, remoteTimestamp, macToSend);
								App.getInstance().getEventBus().post(new Reading(Reading.ReadingType.MAGNITUDE, m, address));
							}
						}
					}

					break;
				// Stores the firmware version and answers with a command frame in mode 2. If the
				// watch clock is more than 30 s off the phone or its zone offset in minutes
				// differs, the frame carries the phone time and zone; otherwise both fields are
				// zero. A watch 45 s behind in the same zone thus gets the phone time with the
				// current offset. A version of 0 or less clears the stored version and sends
				// nothing.
				case DEVICE_INFO:
					PacketModels.FrameHeader header = s.bandParser.parseFrameHeader(data);
					s.version = header.getVersion();
					if (header.getVersion().toLong() > 0) {
						App.getSensorBatcher().setWatchVersion(header.getVersion().toString(), macToSend);

						long phoneTime = System.currentTimeMillis();
						TimeZone tz = TimeZone.getDefault();
						long offsetMs = tz.getOffset(GregorianCalendar.getInstance(tz).getTimeInMillis());
						long offsetMinutes = offsetMs / 60000; // Convert ms to minutes
						long watchTimeOffset = phoneTime - header.getTimestamp();
						boolean adjustTime = Math.abs(watchTimeOffset) > 30 * 1000;
						boolean adjustTZ = offsetMinutes != header.getTimeZoneOffset();

						long timeSet = 0L;
						if (!adjustTime && !adjustTZ) {
							offsetMinutes = 0;
						} else {
							timeSet = phoneTime;
							Log.d("watchtime", String.format("Watch time is off by %d seconds (TZ offset=%d) - FIXED", watchTimeOffset / 1000, offsetMinutes));
						}

						writeCommand(s, timeSet, (short)offsetMinutes, (byte)2);
					} else {
						App.getSensorBatcher().setWatchVersion(null, macToSend);
					}
					break;
				// Ignored while the last battery level is 6 or lower; battery starts at 0, so
				// emergencies before the first user-info packet are ignored too. Otherwise a mode
				// 1 time sync is sent, and the event is dropped when it repeats this device's last
				// emergency time or comes within 30 s of the last emergency stored in preferences
				// for any device.
				case EMERGENCY:
					Log.d("pairDevice", "EMERGENCY MESSAGE: " + macToSend);

					if (s.battery <= 6) {
						break;
					}

					// With a positive timeOffset the subtraction and addition cancel and the event
					// time is the phone arrival time; otherwise it is currentTime minus the
					// offset.
					dataTime = currentTime - s.timeOffset;
					remoteTimestamp = dataTime;
					if (s.timeOffset > 0) {
						remoteTimestamp = dataTime + s.timeOffset;
					}

					// Send time sync
					sendTimeSync(s, (byte) 1);

					// Ignore the same event coming in multiple times
					if (s.lastEmergencyTime == remoteTimestamp) {
						break;
					} else {
						long lastAlert = remoteTimestamp - Preferences.lastEmergencyTime.get();
						if (Preferences.lastEmergencyTime.get() != 0L && lastAlert < DateUtils.SECOND_IN_MILLIS * 30L) {
							break;
						} else {
							// Got another event
							Preferences.lastEmergencyTime.set(remoteTimestamp);
							s.lastEmergencyTime = remoteTimestamp;
						}
					}

					// A new emergency goes to the server unless technician mode is on, and in both
					// cases it is cached, sounded and posted.
					if (!Preferences.technicianMode.get()) {
						EmergencyAlerter.sendEmergencyAlert(macToSend, EmergencyAlerter.EmergencyTarget.WATCH);
					} else {
						Log.d(LOG_TAG, "In technician mode - not sending to server");
					}

					recordSample(address, Reading.ReadingType.EMERGENCY, true, remoteTimestamp);
					SoundPlayer.play(SoundPlayer.SoundType.ALARM);
					App.getInstance().getEventBus().post(new Reading(Reading.ReadingType.EMERGENCY, remoteTimestamp, address));
					break;
				case UNKNOWN:
					Log.d("pairDevice","Data = " + "UNKNOWN");
					break;
			}
		}
	}

	/**
	 * Does nothing unless connectService set serviceActive. It stops the scan, unregisters from
	 * the bus, empties the queue and closes and forgets every GATT connection; afterwards the
	 * ticker no longer manages devices. bluetoothAdapter here is the field filled when
	 * connectService ran.
	 */
	public void disconnectService() {
		synchronized (this) {
			Log.d("bledebug", "BluetoothLeService disconnectService() called");
			if (!serviceActive) {
				return;
			}

			if (bluetoothAdapter.isEnabled()) {
				stopScan();
			}

			try {
				App.getInstance().getEventBus().unregister(this);
				reportPending = false;
			} catch (Exception e) {
				e.printStackTrace();
			}

			synchronized (this) {
				connectQueue.clear();
				serviceActive = false;

				for (DeviceState s : deviceStates.values()) {
					if (s.gatt != null) {
						s.gatt.disconnect();
						s.gatt.close();
						s.gatt = null;
						s.lastPacket = null;
					}
				}

				deviceStates.clear();
			}
		}
	}

	/**
	 * Forgets all devices when connectService starts an inactive service.
	 */
	private synchronized void clearDeviceStates() {
		deviceStates.clear();
	}

	/**
	 * Enables notifications both in the local stack and on the band by writing the enable value to
	 * the configuration descriptor; the first notification that follows ends WriteAwait.
	 */
	private void enableNotifications(BluetoothGatt gatt) {
		BluetoothGattService s = gatt.getService(serviceUuid);
		BluetoothGattCharacteristic c = s.getCharacteristic(dataCharacteristicUuid);
		boolean enabled = gatt.setCharacteristicNotification(c, true);
		Log.d("bledebug", gatt.getDevice().getAddress() + " Enable local notifications = " + enabled);
		BluetoothGattDescriptor d = c.getDescriptor(clientConfigDescriptorUuid);
		d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		boolean writeEnabled = gatt.writeDescriptor(d);
		Log.d("bledebug", gatt.getDevice().getAddress() + " Enable remote notifications = " + writeEnabled);
	}

	/**
	 * Send a KeepAlive message to a watch
	 * */
	private void sendKeepAlive(DeviceState s) {
		// Mode 0 with a zero time leaves bytes 2..7 of the frame zero.
		writeCommand(s, 0L, (short)0, (byte) 0);
	}

	/**
	 * The zone offset includes daylight saving and is sent in minutes, e.g. 120 for a zone two
	 * hours ahead of UTC.
	 */
	private void sendTimeSync(DeviceState s, byte mode) {
		long timeSet = System.currentTimeMillis();
		TimeZone tz = TimeZone.getDefault();
		long offsetMs = tz.getOffset(GregorianCalendar.getInstance(tz).getTimeInMillis());
		long offsetMinutes = offsetMs / 60000; // Convert ms to minutes
		writeCommand(s, timeSet, (short)offsetMinutes, mode);
	}

	/**
	 * Builds a 10-byte frame: two fixed lead bytes, the time as little-endian seconds from the
	 * parser at bytes 2..5, the zone offset as little-endian minutes at 6..7 (120 becomes 0x78,
	 * 0x00), the mode at 8 and a fixed end byte. A zero timeSet leaves time and zone zero. Returns
	 * quietly when the GATT object, service or characteristic is missing, and requests an RSSI
	 * read before each write.
	 */
	private void writeCommand(DeviceState ds, long timeSet, short tzOffset, byte mode) {
		if (ds.gatt == null) {
			return;
		}
		BluetoothGattService s = ds.gatt.getService(serviceUuid);
		if (s == null) {
			return;
		}

		BluetoothGattCharacteristic c = s.getCharacteristic(commandCharacteristicUuid);

		if (c == null) {
			return;
		}

		byte[] timeSync = {0x57,0x57,0,0,0,0,0,0,mode,(byte)0xFF};

		if (timeSet != 0L) {
			byte[] timeBytes = ByteUtils.reverse(Ints.toByteArray(ds.bandParser.toSeconds(timeSet)));
			System.arraycopy(timeBytes, 0, timeSync, 2, timeBytes.length);
			byte[] tzBytes = ByteUtils.reverse(Shorts.toByteArray(tzOffset));
			System.arraycopy(tzBytes, 0, timeSync, 6, tzBytes.length);
		}

		c.setValue(timeSync);
		ds.gatt.readRemoteRssi();
		ds.gatt.writeCharacteristic(c);
	}

	// Update the threshold manually
	public void setRssiThreshold(int threshold) {
		rssiThreshold = threshold;
		Log.d("THRESHOLD","NEW THRESHOLD = " + rssiThreshold);
	}

	/**
	 * If the adapter is off it only asks to enable it and returns, so another call is needed once
	 * Bluetooth is up. On first activation it registers on the event bus and forgets all devices;
	 * every call reloads the threshold and connection limit, rebuilds the scan settings and filter
	 * and starts scanning.
	 */
	public synchronized void connectService() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			maxConnections = 10L;
		} else {
			maxConnections = 7L;
		}

		rssiThreshold = Preferences.rssiThreshold.get();

		Log.d("bledebug","BluetoothLeService connectService() called");
		if (!getBluetoothAdapter().isEnabled()) {
			getBluetoothAdapter().enable();
			return;
		} else {
			this.alertDispatcher = AlertDispatcher.getInstance();

			if (!serviceActive) {
				try {
					reportPending = false;
					App.getInstance().getEventBus().register(getInstance());
				} catch (Exception e) {
					e.printStackTrace();
				}
				clearDeviceStates();
			}

			if (leScanner == null) {
				leScanner = getBluetoothAdapter().getBluetoothLeScanner();
			}

			// Three or more paired devices switch to multi-device mode.
			multiDeviceMode = Preferences.pairedDevices.get().size() >= 3;
			ScanSettings.Builder b =  new ScanSettings.Builder();

			// Before Android M the builder's default settings are used.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				b.setScanMode(ScanSettings.SCAN_MODE_BALANCED)
						.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
						.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
			}

			scanSettings = b.build();
			scanFilters = new ArrayList<>();
			scanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(scanServiceUuid)).build();
			startScan();
			serviceActive = true;
		}
	}

	/**
	 * leScanner must already be set by connectService.
	 */
	private void startScan() {
		synchronized (leScanner) {
			leScanner.startScan(Collections.singletonList(scanFilter), scanSettings, scanCallback);
			scanning = true;
		}
	}

	private void stopScan() {
		synchronized (leScanner) {
			leScanner.stopScan(scanCallback);
			scanning = false;
		}
	}

	private ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			for (ScanResult sr : results) {
				Log.i("bledebug","ScanResult - Results" + sr.toString());
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			Log.e("bledebug", "Scan Failed - Error Code: " + errorCode);
		}

		// A paired target device is considered only while slots remain: maxConnections minus
		// devices not Disconnected minus queued ones. With 10 slots, 6 active devices and 4
		// queued, results are ignored. A Disconnected device seen at least 100 ms after its last
		// sighting is queued at once in single-device mode; in multi-device mode it is only
		// reported as visible until its sightings span more than recentWindowMs, then queued with
		// its visibility clock restarted.
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			super.onScanResult(callbackType, result);
			long currentTime = System.currentTimeMillis();
			Log.d("bledebug", "callbackType - " + callbackType);
			BluetoothDevice device = result.getDevice();
			String deviceHardwareAddress = device.getAddress();
			if (!isTargetDevice(device)) {
				return;
			}

			if (TextUtils.isEmpty(deviceHardwareAddress)) {
				return;
			}

			int connectedDevices = countConnected();

			if ((maxConnections - connectedDevices - connectQueue.size())  <= 0) {
				return;
			}

			int rssi = result.getRssi();

			DeviceState s = getDeviceState(deviceHardwareAddress);

			// Marks the first sighting; keep-alive ticks of a Connected device zero it, so after a
			// drop the window starts over.
			if (s.visibleSince == 0L) {
				s.visibleSince = currentTime;
			}

			// Devices in any other state only log, and their lastSeenTime is left alone.
			if (s.state == ConnectionState.Disconnected && (s.lastSeenTime + 100L <= currentTime)) {
				synchronized (SensorBleService.this) {

					Log.d("bledebug", String.format(Locale.ENGLISH, "RSSI visible %s = %d %d", deviceHardwareAddress, rssi, currentTime));
					s.lastSeenTime = currentTime;

					long visibleTimeMs = currentTime - s.visibleSince;

					// Connect instantly if we are not in multi-device mode
					if ((visibleTimeMs <= recentWindowMs) && multiDeviceMode) {
						// If we should not try to connect to this device yet
						statusReport.addVisibleRssi(deviceHardwareAddress, rssi, currentTime);
					} else {
						Log.d("bledebug", String.format("RSSI visible connecting Device %s visible for %3.2f seconds, trying to connect to it",
								deviceHardwareAddress, visibleTimeMs / 1000.0));
						s.visibleSince = currentTime;
						synchronized (connectQueue) {
							connectQueue.addUnique(s);
						}
					}
				}
			} else {
				Log.d("bledebug", String.format(Locale.ENGLISH, "RSSI visible %s = %d %s", deviceHardwareAddress, rssi, s.state));
			}
		}
	};

	/**
	 * Unnamed devices, names without the fixed band name and addresses outside the paired set in
	 * preferences are all rejected.
	 */
	private boolean isTargetDevice(BluetoothDevice device) {
		String name = device.getName();
		if (name == null) {
			return false;
		}

		if (!name.contains("v\u00EDvosmart")) {
			return false;
		}

		Set<String> pairedDevices = Preferences.pairedDevices.get();

		if (pairedDevices == null) return false;

		return pairedDevices.contains(device.getAddress());
	}

	/**
	 * Every state except Disconnected counts, so connecting, disconnecting and forced entries also
	 * take slots.
	 */
	private int countConnected() {
		synchronized (deviceStates) {
			int count = 0;
			for (DeviceState s : deviceStates.values()) {
				if (s.state != ConnectionState.Disconnected) {
					count++;
				}
			}

			return count;
		}
	}

	/**
	 * Reads the data characteristic; onCharacteristicRead continues the setup.
	 */
	private void readSensor(BluetoothGatt gatt) {
		Log.d("bledebug", gatt.getDevice().getAddress() + " readSensor");
		BluetoothGattService s = gatt.getService(serviceUuid);
		BluetoothGattCharacteristic c = s.getCharacteristic(dataCharacteristicUuid);
		gatt.readCharacteristic(c);
	}

	/**
	 * Runs on each Elapsed event while registered on the bus, so every timeout below is a count of
	 * ticks. Demo mode first injects fixed readings for the demo address. With Bluetooth on and
	 * the service active it updates WiFi and charging status, restarts the process after more than
	 * 600 idle ticks, advances each device's state machine, starts a queued connection, prunes the
	 * cache and in multi-device mode sends a status report.
	 */
	@Subscribe
	public void newTickerEvent(Elapsed e) {
		Log.d("TICKER", "TickerTimeEvent");
		long currentTime = System.currentTimeMillis();
		synchronized (this) {

			if (Preferences.demoMode.get()) {
				int representativeHR = 60;
				if (App.getSensorBatcher().addHeartRateReading(representativeHR, 1, 90, currentTime, Preferences.demoDeviceAddress.get().toUpperCase())) {
					recordSample(Preferences.demoDeviceAddress.get().toUpperCase(), Reading.ReadingType.HR, representativeHR, currentTime);
				}

				// Fake RR interval and steps
				App.getSensorBatcher().addRrReading(1.0, currentTime, Preferences.demoDeviceAddress.get().toUpperCase(), 90);
				recordSample(Preferences.demoDeviceAddress.get().toUpperCase(), Reading.ReadingType.STEPS, 1150, currentTime);
				App.getSensorBatcher().addStepsReading(1150L, currentTime, Preferences.demoDeviceAddress.get().toUpperCase());

				// Fake battery
				App.getSensorBatcher().addBatteryReading(75F, currentTime, Preferences.demoDeviceAddress.get().toUpperCase());

				recordSample(Preferences.demoDeviceAddress.get().toUpperCase(), Reading.ReadingType.BATTERY, 75, currentTime);

				Preferences.lastConnectedDevice.set(Preferences.demoDeviceAddress.get().toUpperCase());

				App.getInstance().getEventBus().post(new Reading(Reading.ReadingType.HR, 60, Preferences.demoDeviceAddress.get().toUpperCase()));
			}

			// Verify WiFi status
			WifiWatchdog.verifyWifiStatus();

			Log.d(LOG_TAG, "newTickerEvent start ------------ ");
			if (!getBluetoothAdapter().isEnabled() || !serviceActive) {
				Log.d("bledebug", "NO BLE Adapter OR service not connected");
				return;
			}


			WifiManager wifiManager = (WifiManager) App.getInstance().getApplicationContext().
					getSystemService(Context.WIFI_SERVICE);
			assert wifiManager != null;

			boolean isWifiOn = wifiManager.isWifiEnabled();
			Preferences.charging.set(App.getInstance().isCharging()); //check if Is charging
			Log.d("Location", "isCharging = " + Preferences.charging.get());


			if (isWifiOn) {
				WifiInfo info = wifiManager.getConnectionInfo();
				// Maps the WiFi RSSI onto 0..99.
				int signalLevel = WifiManager.calculateSignalLevel(info.getRssi(), 100);
				App.getInstance().setWifiSignalLevel(signalLevel);
			} else {
				App.getInstance().setWifiSignalLevel(null);
			}

			App.getInstance().setConnectedBandCount(countConnected());

			idleTicks += 1;

			// The restart disables Bluetooth, also WiFi if it was on, records in preferences which
			// radios were turned off and then kills the process.
			if (idleTicks > 600) {
				Log.d("bledebug","Resetting App due to BLE timeout - no device seen for long period");
				idleTicks = 0L;
				getBluetoothAdapter().disable();
				Preferences.bluetoothReset.set(true);
				if (isWifiOn) {
					Preferences.wifiReset.set(true);
					wifiManager.setWifiEnabled(false);
				} else {
					Preferences.wifiReset.set(false);
				}
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			} else {
				Log.d("bledebug","State-machine devices count = " + deviceStates.size());
				synchronized (deviceStates) {
					// Removals are collected first and applied after the loop, so the map is not
					// changed while it is being iterated. Both happen under the map's lock, so GATT
					// callbacks on other threads cannot add entries meanwhile.
					LinkedList<DeviceState> toDelete = new LinkedList<>();
					for (DeviceState s : deviceStates.values()) {
						long deviceAge = currentTime - s.lastSeenTime;
						switch (s.state) {
							// Disconnected devices lose their last RSSI, have disconnectedSince
							// stamped once and are deleted when not seen for more than
							// packetWindowMs.
							case Disconnected:
								s.lastRssi = 0;
								if (s.disconnectedSince == 0L) {
									s.disconnectedSince = System.currentTimeMillis();
								}

								Log.d("bledebug", String.format(Locale.ENGLISH,"State-machine Device = %s Disconnected, last seen time = %d", s.address, deviceAge));
								if (deviceAge > packetWindowMs) {
									toDelete.add(s);
								}
								break;
							// disconnectTimer starts at 0 in disconnect(), so the fifth tick
							// without a disconnected callback forces the state.
							case Disconnecting:
								Log.d("bledebug", String.format("State-machine Device = %s  Disconnecting", s.address));
								s.disconnectTimer += 1;
								if (s.disconnectTimer > 4) {
									s.state = ConnectionState.ForceDisconnect;
									s.disconnectTimer = -1;
									Log.d("bledebug", String.format("State-machine Device = %s  Disconnected timeout DISCONNECT_ATTEMPT_TIME", s.address));
								}
								break;
							// connectTimer is 0 after connectGatt, so the sixth tick without a
							// connect callback gives up.
							case Connecting:
								Log.d("bledebug", String.format("State-machine Device = %s connecting, connectTimer=%d", s.address, s.connectTimer));
								s.connectTimer += 1;
								if (s.connectTimer > 5) { // Failed to connect after "CONNECT_ATTEMPT_TIME"
									Log.d("bledebug", String.format("State-machine Device = %s  Disconnecting - CONNECT_ATTEMPT_TIME timeout" , s.address));
									s.connectTimer = -1;
									s.disconnect();
								}
								break;
							// writeTimer is 0 after the connect callback, so the fourth tick
							// without a notification disconnects.
							case WriteAwait:
								Log.d("bledebug", String.format("State-machine Device = %s writeAwait - timer=%d", s.address, s.writeTimer));
								s.writeTimer += 1;
								if (s.writeTimer > 3) { // No data after "WRITE_ATTEMPT_TIME"
									Log.d("bledebug", String.format("State-machine Device = %s disconnecting - WRITE_ATTEMPT_TIME timeout", s.address));
									s.writeTimer = -1;
									s.disconnect();
								}
								break;
							// Each new packet resets idleTimer to 0, after which the eleventh tick
							// without one disconnects. Otherwise each tick sends a keep-alive,
							// which also triggers an RSSI read.
							case Connected:
								Log.d("bledebug", String.format(Locale.ENGLISH,"State-machine Device = %s Connected", s.address));
								s.idleTimer += 1;
								if (s.idleTimer > 10) { // No communication for more than 10 ticks
									Log.d("bledebug", String.format("State-machine Device = %s  Disconnecting - NO_DEVICE_COMMUNICATION_ALLOWED_TIME timeout", s.address));
									s.idleTimer = -1;
									s.disconnect();
								} else if (s.gatt != null) {
									Log.d("bledebug", String.format("State-machine Device %s - keepAlive", s.address));
									sendKeepAlive(s);
									s.visibleSince = 0;
								} else {
									Log.d("bledebug", String.format("State-machine Device = %s  Disconnected gatt=null", s.address));
									s.state = ConnectionState.ForceDisconnect;
								}

								break;
							// Closes any GATT object and returns the device to Disconnected, from
							// where it can be deleted or queued again.
							case ForceDisconnect:
								String logMessage = String.format(Locale.ENGLISH,"State-machine Device = %s ForceDisconnect (size=%d)", s.address, deviceStates.size());
								disconnectGatt(s.gatt);
								Log.d("bledebug", logMessage);
								s.lastPacket = null;
								s.state = ConnectionState.Disconnected;
								break;
							// Handled by starting a disconnect.
							case Unknown:
								Log.d("bledebug", String.format("State-machine Device = %s  Unknown", s.address));
								s.disconnect();
								break;
						}
					}

					while (!toDelete.isEmpty()) {
						deviceStates.remove(toDelete.removeFirst().address);
					}
				}

				Log.d("bledebug","State-machine devices count After = " + deviceStates.size());

				// Runs after the timeouts so devices released on this tick no longer block the
				// queue.
				connectPending();

				pruneSamples();

				if (multiDeviceMode) {
					// Runs only in multi-device mode. Three ticks out of four send just the
					// accumulated scan RSSI. On the fourth tick reportTicks is 3, so every
					// device's connection state is added as well.
					if (reportTicks >= 3) {
						reportTicks = 0;
						sendStatusReport();
					} else {
						reportTicks += 1;

						sendStatusReportNow();
					}
				}
			}
		}
	}

	/**
	 * When every slot is taken the whole queue is discarded, so devices must be found again by
	 * scan or backend reply. Otherwise, while no device is Connecting, WriteAwait or
	 * AutoConnectAwait, it posts one attempt for the oldest queued device to the main looper; the
	 * attempt marks it Connecting with connectTimer 0, connects directly over LE without
	 * auto-connect, and reverts to Disconnected if connectGatt returns null.
	 */
	public synchronized void connectPending() {
		Log.d("bledebug", "CONNECT Waiting for connection devices # = " + connectQueue.size());

		if (countConnected() >= maxConnections) {
			synchronized (connectQueue) {
				while (!connectQueue.isEmpty()) {
					connectQueue.poll();
				}
			}

			return;
		}

		boolean pending = false;

		synchronized (deviceStates) {
			for (DeviceState s : deviceStates.values()) {
				if (connectingStates.contains(s.state)) {
					pending = true;
				}
			}
		}

		if (!connectQueue.isEmpty() && !pending) {
			Runnable r = () -> {
				DeviceState s;

				synchronized (connectQueue) {
					s = connectQueue.poll();
				}

				// The queue may have been emptied during the 100 ms delay.
				if (s == null) return;

				s.state = ConnectionState.Connecting;
				BluetoothDevice device = getBluetoothAdapter().getRemoteDevice(s.address);
				Log.d("bledebug", String.format("CONNECT Device = %s  Connect attempt", s.address));
				s.connectTimer = 0L;
				s.gatt = device.connectGatt(App.getInstance(), false, gattCallback, BluetoothDevice.TRANSPORT_LE);

				if (s.gatt == null) {
					Log.d("bledebug",String.format("CONNECT Device = %s  Disconnected gatt=null could not connect", s.address));
					s.state = ConnectionState.Disconnected;
				} else {
					// Stores the state again in case the ticker deleted it from deviceStates while
					// it waited in the queue.
					putDeviceState(s);
					Log.d("bledebug",String.format("CONNECT Device = %s  Connection started", s.address));
					Log.d("bledebug","CONNECT New state-machine devices # = " + deviceStates.size());
				}
			};

			handler.postDelayed(r, 100L);
		}
	}

	/**
	 * Drops a device's cached samples when its newest timestamp is more than 30 s old, but only
	 * when at least two devices are cached. The count is checked before the loop, so one pass can
	 * still remove all of them; newest samples 10 s and 45 s old leave only the first device.
	 */
	public void pruneSamples() {
		long currentTime = System.currentTimeMillis();

		synchronized (latestSamples) {
			if (latestSamples.keySet().size() < 2) {
				// Don't start removing old values if we have less than two left
				return;
			}
			Iterator<String> keys = latestSamples.keySet().iterator();
			while (keys.hasNext()) {
				String k = keys.next();
				long entryTimestamp = 0L;
				Map<Reading.ReadingType, CachedValue> deviceSamples = latestSamples.get(k);

				for (Reading.ReadingType rt : deviceSamples.keySet()) {
					CachedValue oldValue = deviceSamples.get(rt);

					if (oldValue.timestamp > entryTimestamp) {
						entryTimestamp = oldValue.timestamp;
					}
				}

				if (currentTime - entryTimestamp > TimeUnit.SECONDS.toMillis(30)) {
					keys.remove();
				}
			}
		}
	}

	/**
	 * Full report: adds the state and last RSSI of every device except ForceDisconnect ones to the
	 * scan RSSI gathered so far, then uploads it. Skips while an upload is pending or the report
	 * is empty; clearing after serializing starts the next accumulation.
	 */
	private void sendStatusReport() {
		long currentTime = System.currentTimeMillis();
		if (reportPending) return;
		synchronized (this) {
			SensorBleService.reportPending = true;
			Gson gson = App.backendAdapter.getGson();
			synchronized (deviceStates) {
				for (DeviceState s : deviceStates.values()) {
					if (reportExcludedStates.contains(s.state)) {
						// Do not send item
					} else {
						statusReport.addConnection(s.address, s.state, currentTime, s.lastRssi);
					}
				}
			}

			if (statusReport.isEmpty()) {
				SensorBleService.reportPending = false;
				return;
			}

			/* remove the old idelConnected */
			statusReport.removeOldVisible();

			JsonElement json = gson.toJsonTree(statusReport);
			Log.d("bledebug", json.toString());
			statusReport.clearStatus();
			uploadRssi(json);
		}
	}

	/**
	 * Short report: uploads only what the scan callback gathered, with the same pending and empty
	 * rules.
	 */
	private void sendStatusReportNow() {
		if (reportPending) return;
		synchronized (this) {
			SensorBleService.reportPending = true;
			Gson gson = App.backendAdapter.getGson();

			if (statusReport.isEmpty()) {
				SensorBleService.reportPending = false;
				return;
			}

			/* remove the old idelConnected */
			statusReport.removeOldVisible();

			JsonElement json = gson.toJsonTree(statusReport);
			Log.d("bledebug", json.toString());
			statusReport.clearStatus();
			uploadRssi(json);
		}
	}

	/**
	 * The backend answers with a JSON array of colon-free addresses. Each that is Disconnected for
	 * more than three seconds is queued with its visibility clock restarted, skipping the
	 * multi-device delay; an unknown address gets a new state whose disconnectedSince of 0 passes
	 * the check.
	 */
	private void uploadRssi(JsonElement json) {
		App.backendAdapter.getConnectionStatus().updateRSSIJson(json).enqueue(new Callback<JsonElement>() {
			@Override
			public void onResponse(@NonNull Call<JsonElement> call, @NonNull Response<JsonElement> response) {
				reportPending = false;

				JsonElement responseElem = response.body();
				long currentTime = System.currentTimeMillis();

				if (responseElem == null) {
					Log.d("bledebug", "GANGER Report null");
					return;
				}

				for (JsonElement e : responseElem.getAsJsonArray()) {
					String formattedAddress = toMacAddress(e.getAsString());
					DeviceState ds = getDeviceState(formattedAddress);

					Log.d("bledebug", "GANGER Report " + formattedAddress + " status was = " + ds.state);

					if (ds.state == ConnectionState.Disconnected && System.currentTimeMillis() - ds.disconnectedSince > 3000L) {
						ds.visibleSince = currentTime;
						Log.d("bledebug", "GANGER Report, should connect to " + formattedAddress);
						synchronized (connectQueue) {
							connectQueue.addUnique(ds);
						}
					}
				}
			}

			@Override
			public void onFailure(@NonNull Call<JsonElement> call, @NonNull Throwable t) {
				Log.d(LOG_TAG, "Error: " + call.toString());
				reportPending = false;
			}
		});
	}

	// Turns a 12 character hex string into a colon separated MAC address
	private String toMacAddress(String mac) {
		// 001122AABBCC becomes 00:11:22:AA:BB:CC, the form used as deviceStates keys; the case is
		// kept, and shorter strings throw.
		return String.valueOf(mac.charAt(0)) + mac.charAt(1) + ":" + mac.charAt(2) + mac.charAt(3) + ":" + mac.charAt(4)
				+ mac.charAt(5) + ":" + mac.charAt(6) + mac.charAt(7) + ":" + mac.charAt(8) + mac.charAt(9) + ":" + mac.charAt(10)
				+ mac.charAt(11);
	}

	/**
	 * Forwards analyzer events from the bus to the alert dispatcher with the event's own
	 * timestamp, or records resting mode as 1 or 0 at the phone time. The event detail is used as
	 * the device id.
	 */
	@Subscribe
	public void onHealthEvent(HealthEvent event) {
		long eventTime = System.currentTimeMillis();
		String deviceId = event.getDetail();
		switch (event.getType()) {
			case FALL_TRIGGER:
				alertDispatcher.sendFallTrigger(event.getTimestamp().longValue(), deviceId);
				break;
			case LOW_HR:
				alertDispatcher.sendLowHrAlert(event.getTimestamp(), deviceId);
				break;
			case HIGH_HR:
				alertDispatcher.sendHrJumpAlert(event.getTimestamp(), deviceId);
				break;
			case FALL_SUSPICIOUS:
				alertDispatcher.clearFallState(event.getTimestamp(), deviceId);
				break;
			case MULTI_FALL:
				alertDispatcher.sendFallSuspicious(event.getTimestamp(), deviceId);
				break;
			case STRESS_HR:
				alertDispatcher.sendStressAlert(event.getTimestamp(), deviceId);
				break;
			case VERY_HIGH_HR:
				alertDispatcher.sendVeryHighHrAlert(event.getTimestamp(), deviceId);
				break;
			case RESTING_MODE_ON:
				App.getSensorBatcher().addRestReading(1, eventTime, deviceId);
				break;
			case RESTING_MODE_OFF:
				App.getSensorBatcher().addRestReading(0, eventTime, deviceId);
				break;
		}
	}

	/**
	 * Insertion-ordered set used as a queue: poll removes and returns the oldest element, or null
	 * when empty, and addUnique skips elements already present by equals.
	 */
	static class UniqueQueue<T> extends LinkedHashSet<T> {
		T poll() {
			Iterator<T> it = iterator();

			if (it.hasNext() == false) {
				return null;
			}

			T toReturn = it.next();
			it.remove();

			return toReturn;
		}

		void addUnique(T t) {
			if (contains(t)) {
				return;
			}

			add(t);
		}
	}

	/**
	 * States of the per-device machine advanced by the GATT callbacks and newTickerEvent.
	 */
	public enum ConnectionState {Disconnected, Connecting, WriteAwait, Connected, Disconnecting, Unknown, AutoConnectAwait, ForceDisconnect}
}
