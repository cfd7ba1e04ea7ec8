package com.wellatec.callback;

import com.wellatec.adv.RVMBLEAdvInfo;
import com.wellatec.bluetooth.RVMBLEPeripheral;

/**
 * <div class="zh">蓝牙连接管理回调接口：扫描、连接、断开、连接错误与蓝牙状态变化</div>
 * 
 * <div class="ja">BLE接続管理のコールバック：スキャン、接続、切断、接続エラー、Bluetooth状態の変化</div>
 */
public interface RVMBLEManagerService {

	/**
	 * 
	 * <div class="zh">扫描到信号</div>
	 * 
	 * <div class="ja">信号を走査</div>
	 * @param rvmbleAdvInfo
	 *            广播信息
	 */
	public void onScan(RVMBLEAdvInfo rvmbleAdvInfo);
	
	/**
	 * 
	 * <div class="zh">与体温计连接成功</div>
	 * 
	 * <div class="ja">体温計との接続に成功した</div>
	 * 
	 * @param mac 被连接的体温计的mac地址
	 * @param peripheral 被连接的体温计
	 */
	public void onConnect(String mac,RVMBLEPeripheral peripheral);

	/**
	 * 
	 * <div class="zh">与体温计断开后</div>
	 * 
	 * <div class="ja">体温計との接続が切れた後</div>
	 * 
	 * @param mac 被断开的体温计的mac地址
	 */
	public void onDisConnect(String mac);
	
	/**
	 * 
	 * <div class="zh">与体温计连接建立过程中出现异常，建立连接失败</div>
	 * 
	 * <div class="ja">体温計との接続中に異常が発生し、接続に失敗した</div>
	 * 
	 * @param mac 要连接的体温计的mac地址
	 * @param error 错误代码
	 */
	public void onConnectingError(String mac,int error);
	/**
	 * 
	 * <div class="zh">蓝牙状态改变回调方法</div>
	 * 
	 * <div class="ja">Bluetooth状態変化のコールバック</div>
	 * @param state 状态
	 */
	public void onBluetoothState(int state);
	
	
}
