/*
 * Declares the callbacks for a firmware download: a battery check, the start, progress values,
 * completion and errors. Each error is reported through onFirmwareError as an int code defined
 * here, and the documented codes run from 1 to 6. FIRMWARE_DOWNLOAD_SUCCESS also equals 1, the
 * same as ERROR_CODE_BATTERY_VOLUME_LOW. A value must therefore be read against the callback that
 * delivered it, not compared across the two groups.
 */
package com.wellatec.callback;

/**
 * 固件下载流程的相关回调接口。
 */
public interface RVMFirmwareDataService {

	/**
	 * 
	 * <div class="zh">固件下载完成</div>
	 * 
	 * <div class="ja">ファームウェアがコンプリートを更新します。</div>
	 */
	public final static int FIRMWARE_DOWNLOAD_SUCCESS = 1;
	/**
	 * 
	 * <div class="zh">电池电量过低，无法执行固件下载操作</div>
	 * 
	 * <div class="ja">バッテリーが低すぎるため、ファームウェアのダウンロードすることができません。</div>
	 */
	public final static int ERROR_CODE_BATTERY_VOLUME_LOW = 1;
	/**
	 * 
	 * <div class="zh">固件信息错误</div>
	 * 
	 * <div class="ja">ファームウェア情報のエラー</div>
	 */
	public final static int ERROR_CODE_FIRMWARE_INFO_ERROR = 2;
	/**
	 * 
	 * <div class="zh">接收到的数据CRC校验错误</div>
	 * 
	 * <div class="ja">受信したデータをチェック CRCエラー</div>
	 */
	public final static int ERROR_CODE_RECEIVED_DATA_CRC_ERROR = 3;
	/**
	 * 
	 * <div class="zh">等待数据状态响应出错</div>
	 * 
	 * <div class="ja">データ状態の応答待ちでエラー</div>
	 */
	public final static int ERROR_CODE_WAIT_FOR_DATA_STAUS_RESPONSE_ERROR = 4;
	/**
	 * 
	 * <div class="zh">等待状态重置出错</div>
	 * 
	 * <div class="ja">待機状態のリセット待ちでエラー</div>
	 */
	public final static int ERROR_CODE_WAIT_FOR_STAUS_IDLE_ERROR = 5;
	/**
	 * Code 6 is listed with the other onFirmwareError codes and is distinct from
	 * ERROR_CODE_RECEIVED_DATA_CRC_ERROR (3), so a handler that switches on the code needs a
	 * separate case for each.
	 */
	public final static int FIRMWARE_DOWNLOAD_FAILED_CRC_ERROR = 6;

	/**
	 * 
	 * <div class="zh">固件下载前进行电池检测</div>
	 * 
	 * <div class="ja">ファームウェアのダウンロード前にバッテリーを検査する</div>
	 */
	public void onFirmwareDownLoadCheckBattery();

	/**
	 * 
	 * <div class="zh">固件下载已经开始</div>
	 * 
	 * <div class="ja">ファームウェアのダウンロードを開始した</div>
	 */
	public void onFirmwareDownLoadBegin();

	/**
	 * 
	 * <div class="zh">固件下载完成</div>
	 * 
	 * <div class="ja">ファームウェアがコンプリートを更新します。</div>
	 */
	public void onFirmwareDownLoadCompeleted();

	/**
	 * 
	 * <div class="zh">固件下载进度</div>
	 * 
	 * <div class="ja">ファームウェアのダウンロード進捗</div>
	 * 
	 * @param progress 进度
	 */
	public void onFirmwareDownLoadProgress(int progress);

	/**
	 * 
	 * <div class="zh">固件下载过程中错误</div>
	 * 
	 * <div class="ja">ファームウェア更新中にエラーが発生しました。</div>
	 * 
	 * @param error 错误代码
	 * @see RVMFirmwareDataService#ERROR_CODE_BATTERY_VOLUME_LOW
	 * @see RVMFirmwareDataService#ERROR_CODE_FIRMWARE_INFO_ERROR
	 * @see RVMFirmwareDataService#ERROR_CODE_RECEIVED_DATA_CRC_ERROR
	 * @see RVMFirmwareDataService#ERROR_CODE_WAIT_FOR_DATA_STAUS_RESPONSE_ERROR
	 * @see RVMFirmwareDataService#ERROR_CODE_WAIT_FOR_STAUS_IDLE_ERROR
	 * @see RVMFirmwareDataService#FIRMWARE_DOWNLOAD_FAILED_CRC_ERROR
	 */
	public void onFirmwareError(int error);
}
