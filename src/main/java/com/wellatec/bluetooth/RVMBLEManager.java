/*
 * Tracks Bluetooth LE devices by MAC address through three maps: found (advertisement info,
 * cleared when a scan starts), connecting, and connected (peripheral objects).
 * connectDeviceWithMac moves an entry from found to connecting and opens a GATT connection whose
 * callback belongs to a new RVMBLEPeripheral built with this manager and the stored key.
 * onDeviceConnected moves the entry to connected. onConnectFailed and onDeviceDisconnected drop it
 * and report through the callback or a notifier thread. MACs that reach the connected state are
 * kept in SharedPreferences and reloaded on construction.
 */
package com.wellatec.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.wellatec.adv.RVMBLEAdvInfo;
import com.wellatec.callback.RVMBLEManagerService;
import com.wellatec.ctm.CTMProcess;
import com.wellatec.util.UniqueIdStore;
import com.wellatec.log.RVMBLELogService;
import com.wellatec.log.RVMLogManager;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * BLE的命令管理器,用于管理BLE的设备
 * @version 1.2.2886
 * 
 */
public class RVMBLEManager {

	static final String TAG = RVMBLEManager.class.getName();

	/**
	 * Preferences file holding the saved MAC list under the keys "Status_size" and "Status_0",
	 * "Status_1" and so on.
	 */
	private static final String PREFS_NAME = "do_atomic_connection";

	private Context context;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Keeps startLeScan and stopLeScan paired; the same scanCallback instance must be passed to
	 * stop the scan it started.
	 */
	private boolean scanning;
	private LeScanCallback scanCallback = new ScanCallbackHandler(this);

	/**
	 * Raw maps keyed by MAC: foundDevices and connectingDevices hold RVMBLEAdvInfo values,
	 * connectedDevices holds RVMBLEPeripheral values, as the casts below require.
	 */
	Map foundDevices;
	Map connectingDevices;
	private Map connectedDevices;
	/**
	 * Ordered MACs mirrored to preferences by saveDevices; entries are added on connect and
	 * removed on a requested disconnect.
	 */
	ArrayList savedMacs;

	RVMBLEManagerService callback;

	/**
	 * 蓝牙不可用,蓝牙版本等情况
	 */
	public static final int BLUETOOTH_UNAVAILABLE_CODE = 1;

	/**
	 * 蓝牙未打开
	 */
	public static final int BLUETOOTH_UNOPEN_CODE = 2;

	boolean autoConnect = false;
	
	private static final int MAX_RETRY_COUNT = 2;

	/**
	 * Loaded or created once in init and handed to every peripheral this manager creates.
	 */
	byte[] key;

	RVMBLELogService logService;
	
	/*设备配对类型 1代表child  2代表BBT*/
	public static final int DEVICE_TYPE_FOR_CHILD = 1;
	public static final int DEVICE_TYPE_FOR_BBT = 2;
	static final int DEVICE_TYPE_FOR_OTHER = 119;
	
	/**
	 * Changed only by setConnectDeviceType, which accepts 1, 2 or 119.
	 */
	int deviceType = DEVICE_TYPE_FOR_CHILD;
	
	private static final boolean FLAG_ENABLED = true;
	/**
	 * BLE管理器的构造方法
	 * @param context	当前的activity或是上下文的参数
	 * @param callback	当前蓝牙发现所需要用到的回调方法
	 */
	public RVMBLEManager(Context context, RVMBLEManagerService callback) {
		Log.e(TAG, "BLELibrary Version: 1.2.2886"
				+ " ,alg: " + CTMProcess.getVersionStringChar());
		this.context = context;
		this.callback = callback;
		// The check runs before init, so a null callback throws before any adapter lookup or
		// preference access.
		if (this.callback == null) {
			throw new NullPointerException("必须设置蓝牙发现的回调接口,否者无法正常的操作蓝牙设备");
		}
		init();
	}

	private void init() {
		// FLAG_ENABLED is a constant true, so a default RVMLogManager is always installed;
		// setLogInterface may replace it later.
		if(FLAG_ENABLED){
			createLogManager();
		}
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		if (manager != null) {
			bluetoothAdapter = manager.getAdapter();
			if (bluetoothAdapter != null) {
				if (bluetoothAdapter.isEnabled()) {
					Log.i(TAG, "蓝牙适配器的状态" + bluetoothAdapter.getState());
					Log.i(TAG, "蓝牙适配器扫描模式的状态" + bluetoothAdapter.getScanMode());
				} else {
					// A present but disabled adapter reports code 2, and init still continues to
					// build the maps and load saved MACs.
					callback.onBluetoothState(BLUETOOTH_UNOPEN_CODE);
				}
			} else {
				Log.d(TAG, "没有蓝牙适配器");
			}
		} else {
			Log.d(TAG, "没有蓝牙设备");
			callback.onBluetoothState(BLUETOOTH_UNAVAILABLE_CODE);
		}
		// The collections are created whatever the adapter state, so the getters never return null
		// after construction.
		foundDevices = new HashMap();
		connectingDevices = new HashMap();
		connectedDevices = new HashMap();
		savedMacs = new ArrayList();
		loadDevices(context, savedMacs);

		key = UniqueIdStore.loadOrCreateUniqueId(context);

		scanning = false;
	}
	
	/*
	 * 设置打印接口
	 */
	public void setLogInterface(RVMBLELogService logInterface){
		this.logService = logInterface;
	}

	private void createLogManager(){
		logService = new RVMLogManager();
	}
	/**
	 * @return 当前已发现的设备
	 */
	public Map getFoundDevices() {
		return foundDevices;
	}

	/**
	 * @return 当前正在连接的设备
	 */
	public Map getConnectingDevices() {
		return connectingDevices;
	}

	/**
	 * @return 当前已连接的设备
	 */
	public Map getConnectedDevices() {
		return connectedDevices;
	}

	/**
	 * 打开自动连接
	 */
	public void enableAutoConnect() {
		autoConnect = true;
	}

	/**
	 * 开始发现设备
	 */
	public void startScan() {
		// Found devices are cleared only when a new scan starts; a second call during a scan keeps
		// the current results.
		if (bluetoothAdapter.isEnabled()) {
			if (!scanning) {
				foundDevices.clear();
				bluetoothAdapter.startLeScan(scanCallback);
				scanning = true;
			} else {
				Log.i(TAG, "scan on the go");
			}
		} else {
			callback.onBluetoothState(BLUETOOTH_UNOPEN_CODE);
		}
	}

	/**
	 * 结束发现设备
	 */
	public void stopScan() {
		if (bluetoothAdapter.isEnabled()) {
			if (scanning) {
				bluetoothAdapter.stopLeScan(scanCallback);
				scanning = false;
			} else {
				Log.i(TAG, "scan hava already stop!");
			}
		} else {
			Log.e(TAG, "蓝牙没有打开");
		}
	}

	/**
	 * 刷新设备
	 * @param gatt	当前刷新的gatt
	 * @return	是否刷新成功
	 */
	private boolean refreshGattCache(BluetoothGatt gatt) {
		boolean refreshed = false;
		try {
			// getMethod throws rather than returning null when refresh is absent, so any failure
			// ends in the catch and returns false.
			Method refreshMethod = gatt.getClass().getMethod("refresh");
			if (refreshMethod != null) {
				refreshed = (Boolean) refreshMethod.invoke(gatt);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "An Exception occured while refreshing device");
		}
		return refreshed;
	}
	
	/**
	 * 连接设备
	 * @param mac	待连接设备的MAC地址
	 * @return	蓝牙没有打开或gatt为空时返回false
	 */
	public boolean connectDeviceWithMac(String mac) {
		if (bluetoothAdapter.isEnabled()) {
			if (foundDevices.containsKey(mac)) {
				BluetoothDevice device = ((RVMBLEAdvInfo) foundDevices.get(mac))
						.getDevice();
				// The entry leaves foundDevices before the duplicate check below, so even a
				// repeated call removes it from the found list.
				RVMBLEAdvInfo info = (RVMBLEAdvInfo) foundDevices.remove(mac);
				// Already pending: reports success without opening a second GATT connection.
				if (connectingDevices.containsKey(mac)) {
					return true;
				}
				RVMBLEPeripheral peripheral = new RVMBLEPeripheral(this, key);
				if(FLAG_ENABLED){
					peripheral.setLogService(logService);
				}
				Log.i(TAG, device.getAddress() + " connectDeviceWithMac!");
				// Passing false asks for a direct connection rather than a background
				// auto-connect.
				BluetoothGatt gatt = device.connectGatt(context, false,
						peripheral.gattCallback);
				// For example, if connectGatt returns null for "A", then "A" is already gone from
				// foundDevices and is never added to connectingDevices, so a new scan is needed
				// before retrying.
				if(gatt == null){
					Log.e(TAG,"连接返回的gatt为空");
					return false;
				}
				connectingDevices.put(mac, info);
				// The refresh result is only logged; the connection attempt continues either way.
				if (refreshGattCache(gatt)) {
					if(FLAG_ENABLED){
						if(logService != null){
							logService.onLog("====device====刷新设备缓存成功");
						}
					}
					Log.e(TAG,"刷新设备缓存成功");
				} else {
					if(FLAG_ENABLED){
						if(logService != null){
							logService.onLog("====device====刷新设备缓存失败");
						}
					}
					Log.e(TAG,"刷新设备缓存失败");
				}
			} else {
				// A MAC not in foundDevices still returns true below, whether it is pending or
				// unknown.
				if (connectingDevices.containsKey(mac)) {
					Log.d(TAG, "设备正在请求建立连接中...");
				} else {
					Log.d(TAG, "发现的设备中不包含指定的MAC地址,连接失败");
				}
			}
		} else {
			Log.e(TAG, "蓝牙没有打开");
			return false;
		}
		return true;
	}

	/**
	 * 断开连接设备
	 * @param mac	设备的MAC地址
	 * @return	蓝牙没有打开时返回false
	 */
	public boolean disconnectDeviceWithMac(String mac) {
		if (bluetoothAdapter.isEnabled()) {
			// Only fully connected devices can be disconnected here; the map entry stays until
			// onDeviceDisconnected removes it.
			if (connectedDevices.containsKey(mac)) {
				RVMBLEPeripheral blePeripheral = (RVMBLEPeripheral) connectedDevices
						.get(mac);
				BluetoothGatt gatt = blePeripheral.getGatt();
				if (gatt != null) {
					gatt.disconnect();
					// A requested disconnect also removes the MAC from the persisted list.
					if (savedMacs.contains(mac)) {
						savedMacs.remove(mac);
						saveDevices(context, savedMacs);
					}
				} else {
					Log.e(TAG, "连接设备中不包含指定的MAC地址,断开连接失败");
				}
			} else {
				Log.e(TAG, "连接设备中不包含指定的MAC地址,断开连接失败");
			}
		} else {
			Log.e(TAG, "蓝牙没有打开");
			return false;
		}
		return true;
	}

	/**
	 * 当设备连接
	 * @param mac	当前设备的MAC地址
	 * @param peripheral	已连接的设备
	 */
	void onDeviceConnected(String mac, RVMBLEPeripheral peripheral) {
		// Connection results are accepted only for MACs started by connectDeviceWithMac; others
		// are logged and ignored.
		if (connectingDevices.containsKey(mac)) {
			connectingDevices.remove(mac);
			connectedDevices.put(mac, peripheral);

			if (!savedMacs.contains(mac)) {
				savedMacs.add(mac);
				saveDevices(context, savedMacs);
			}
			// The notifier runs on a new thread, so the caller's thread does not deliver the
			// connected event.
			new Thread(new ConnectedNotifier(this, mac, peripheral)).start();
		} else {
			Log.e(TAG, "正在连接的设备中没有此设备,不进行任何处理");
		}
	}

	/**
	 * 连接异常失败返回的method
	 * @param mac	当前设备的MAC地址
	 * @param errorCode	异常的报错码
	 */
	void onConnectFailed(String mac, int errorCode) {
		if (connectingDevices.containsKey(mac)) {
			connectingDevices.remove(mac);
			callback.onConnectingError(mac, errorCode);
		} else {
			Log.e(TAG, "正在连接的设备中没有此设备，不进行任何处理");
		}
	}

	/**
	 * 当前设备断开
	 * @param mac	当前设备的MAC地址
	 */
	void onDeviceDisconnected(String mac) {
		// A connection lost before it was made is no longer pending, so the MAC can be scanned
		// and connected again.
		connectingDevices.remove(mac);
		// The removed peripheral is unregistered from the default EventBus.
		if (connectedDevices.containsKey(mac)) {
			RVMBLEPeripheral peripheral = (RVMBLEPeripheral) connectedDevices.remove(mac);
			EventBus.getDefault().unregister(peripheral);
		}

		// The notifier starts for every MAC, including ones in neither map.
		new Thread(new DisconnectNotifier(this, mac)).start();
	}

	/**
	 * 判断dst数组的末尾是否与src数组相同
	 * @param src	byte数组src
	 * @param dst	byte数组dst
	 * @return	如果相同则返回true,如果不相同则返回false
	 */
	boolean bytesSuffixEqual(byte[] src, byte[] dst) {
		// Compares the last src.length bytes of dst against src without stopping early; dst must
		// be at least as long as src. Example: src {3,4}, dst {1,2,3,4} compares 4 with 4, then 3
		// with 3, and returns true. An empty src returns true.
		boolean equals = true;
		int srcLength = src.length;
		int dstLength = dst.length;
		for (int i = 0; i < srcLength; i++) {
			if (src[srcLength - 1 - i] != dst[dstLength - 1 - i]) {
				equals = false;
			}
		}
		return equals;
	}

	/**
	 * 缓存设备
	 * @param context	上下文参数
	 * @param array		待保存的数组
	 */
	private void saveDevices(Context context, ArrayList array) {
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// When the list shrinks, for example from 3 to 2, "Status_2" stays stored but is ignored,
		// because loading reads only "Status_size" entries.
		editor.putInt("Status_size", array.size());
		for (int i = 0; i < array.size(); i++) {
			editor.remove("Status_" + i);
			editor.putString("Status_" + i, (String) array.get(i));
		}
		// apply writes asynchronously; the in-memory preferences change at once.
		editor.apply();
	}

	/**
	 * 加载设备
	 * @param context	上下文参数
	 * @param array		用于存放加载结果的数组
	 */
	private void loadDevices(Context context, ArrayList array) {
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		array.clear();
		// With no saved data the size is 0 and the list stays empty; a missing entry key adds
		// null.
		int size = pref.getInt("Status_size", 0);
		for (int i = 0; i < size; i++) {
			array.add(pref.getString("Status_" + i, null));
		}
	}
	
	int getDeviceType(){
		return deviceType;
	}
	
	/**
	 * 设置待连接设备的类型
	 * @param type	0x01	child
	 * 				0x02	bbt
	 * 				0x77	other
	 */
	public void setConnectDeviceType(int type){
		// An unknown type leaves deviceType unchanged and is only logged.
		switch(type){
		case DEVICE_TYPE_FOR_CHILD:
			deviceType = type;
			break;
		case DEVICE_TYPE_FOR_BBT:
			deviceType = type;
			break;
		case DEVICE_TYPE_FOR_OTHER:
			deviceType = type;
			break;
		default:
			if(FLAG_ENABLED){
				if(logService != null){
					logService.onLog("===device type====>" + "device type unkonw, use default child: " + type);
				}
			}
			break;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

}
