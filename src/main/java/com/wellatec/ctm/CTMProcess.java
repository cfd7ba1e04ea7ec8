/*
 * Wraps a native temperature-processing library behind a 16-byte handle that pcreate returns. The
 * expected call order is init to obtain the handle, then setProcessEnable, then repeated update
 * calls with device samples and query calls to read results. Finally clean releases the handle,
 * and finalize calls clean again. Temperatures cross the boundary as integer thousandths on the
 * Java side and as floats in whole units on the native side. query turns the native stage and
 * stability bit flags into one of the four CTM_PROCESS_STAGE values.
 */
package com.wellatec.ctm;

import android.util.Log;

/**
 * CTM温度数据处理，封装本地库CTMProcess。<br>
 * 先调用{@link #init(String)}创建实例，通过{@link #setProcessEnable(int)}设置测量类型，
 * 之后周期性地调用{@link #update(long, int, int)}将温度数据提供给CTM，
 * 并通过{@link #query()}查询当前的处理结果（{@link DataInfoEntity}）。<br>
 * 结果中的t1Stage取值为{@link #CTM_PROCESS_STAGE_IDLE}、{@link #CTM_PROCESS_STAGE_WEAR}、
 * {@link #CTM_PROCESS_STAGE_STABLE}或{@link #CTM_PROCESS_STAGE_FOLLOW}。
 */
public class CTMProcess {

	/**
	 * instanceInvalid and zeroInstance scan exactly this many bytes of the handle, so an array
	 * shorter than 16 from pcreate would make them throw ArrayIndexOutOfBoundsException.
	 */
	private static final int INSTANCE_BUF_LEN = 16;
	/**
	 * The handle is null before init and all zeros after clean; instanceInvalid treats both states
	 * as invalid.
	 */
	private byte[] instance;
	/**
	 * These result fields start at zero in the constructor, and query reads them right after
	 * calling pgetResult.
	 */
	private float resultT1;
	private float resultT2;
	private long resultTime;
	/**
	 * resultStage and resultStable hold the native return values as bit flags; only bits 0x01 and
	 * 0x02 are tested in query.
	 */
	private int resultStage;
	private int resultStable;
	/**
	 * 测量阶段--空闲中，即体温计未进入温度测量阶段<br>
	 * 体温計は有効な温度測定ステージに入っていない、空いている状態の意味。<br>
	 */
	public static final int CTM_PROCESS_STAGE_IDLE = 0x00;

	/**
	 * 测量阶段--初始化，即刚进入温度测量阶段<br>
	 * 温度測定の初期状態<br>
	 */
	public static final int CTM_PROCESS_STAGE_WEAR = 0x01;
	/**
	 * 测量阶段--当前测量稳定<br>
	 * 現在の測定が安定している<br>
	 */
	public static final int CTM_PROCESS_STAGE_STABLE = 0x02;
	/**
	 * 测量阶段--当前测量稳定后漂移<br>
	 * 測定が安定した後のドリフト<br>
	 */
	public static final int CTM_PROCESS_STAGE_FOLLOW = 0x03;
	/**
	 * 执行结果--成功
	 * <br>実行結果-成功
	 */
	public static final int CTM_SUCCESS = 0x00;
	/**
	 * 执行结果--无效的的体温实例<br>
	 * 無効なインスタンス<br>
	 */
	public static final int CTM_INVALID_INSTANCE = 0x07;
	/**
	 * 执行结果--无效的体温
	 * <br>無効体温
	 */
	public static final int CTM_TEMPERATURE_INVALID = 0x01;
	/**
	 * 执行结果--硬件错误
	 * <br>hardware error
	 */
	public static final int CTM_HARDWARE_DAMAGE = 0x1D;
	/**
	 * 执行结果--接收到冗余数据
	 * <br>重複したデータを受信
	 */
	public static final int CTM_RCVED_REPEAT_PACKET = 0x0F;

	static {
		// Runs when the class is first initialised, so every native method below depends on this
		// load succeeding.
		System.loadLibrary("CTMProcess");
	}

	/**
	 * 
	 * <div class="zh">是否打印日志</div>
	 * 
	 * <div class="ja">ログ出力の有無</div>
	 * 
	 * @param logEnable
	 *            true表示打印，false表示不打印<br>
	 *            trueは出力、falseは出力しない
	 */
	public static void setLogEnable(boolean logEnable) {
		// The native side takes an int flag, so true maps to 1 and false to 0.
		if (logEnable) {
			CTMProcess.psetLogEnable(1);
		} else {
			CTMProcess.psetLogEnable(0);
		}

	}

	/**
	 * 
	 * 设置日志存放路径
	 * <br><br>ログ記録ディレクトリの設定
	 * @param path
	 *            存放路径<br>
	 *            ログの保存パス
	 */
	public static void setLogPath(String path) {
		CTMProcess.psetLogPath(path);
	}

	/**
	 * Returns 0 when the handle has at least one non-zero byte and 1 when it is null or all zeros.
	 * The 0 result equals CTM_SUCCESS, which writeContext compares against.
	 */
	private int instanceInvalid() {
		if (instance != null) {
			int i = 0;
			for (i = 0; i < INSTANCE_BUF_LEN; i++) {
				if (instance[i] != 0) {
					break;
				}
			}
			if (i < INSTANCE_BUF_LEN) {
				return 0;
			} else {
				return 1;
			}
		}
		return 1;

	}

	/**
	 * Clears the handle in place instead of dropping the reference, so later instanceInvalid
	 * checks see an all-zero, invalid handle.
	 */
	private void zeroInstance() {
		if (instance == null) {
			return;
		}
		for (int i = 0; i < INSTANCE_BUF_LEN; i++) {
			instance[i] = 0;
		}
	}

	public CTMProcess() {
		Log.d("tag" + CTMProcess.class.getSimpleName(), CTMProcess.class
				.getSimpleName() + "()");
		// instance is still null at this point, so zeroInstance returns at once; a handle exists
		// only after init.
		this.zeroInstance();
		this.resultT1 = 0;
		this.resultT2 = 0;
		this.resultTime = 0;
		this.resultStage = 0;
		this.resultStable = 0;
	}

	/**
	 * 获取主版本号
	 * <br><br>メジャーバージョン番号を取得します。
	 */
	public static int getMajorVersion() {
		return CTMProcess.pgetMajorVersion();
	}

	/**
	 * 获取次版本号
	 * <br><br>マイナーバージョン番号を取得します。
	 */
	public static int getMinorVersion() {
		return CTMProcess.pgetMinorVersion();
	}

	/**
	 * 获取重建版本号
	 * <br><br>リビルドバージョン番号を取得します。
	 */
	public static int getRebuildVersion() {
		return CTMProcess.pgetRebuildVersion();
	}

	/**
	 * 获取当前版本号的可读string<br>
	 * 現在バージョン番号の読み取り可能な文字列を取得する
	 */
	public static String getVersionStringChar() {
		return CTMProcess.pgetVersionStringChar();
	}

	/**
	 * 初始化体温服务<br>
	 * 体温サービスの初期化<br>
	 * 
	 * @param address
	 *            设备地址<br>
	 *            デバイスのアドレス
	 * @return 0 -- 成功<br>
	 *         1 -- 失败<br>
	 */
	public int init(String address) {
		Log.d("tag" + CTMProcess.class.getSimpleName(), "init enter");
		// init returns 1 when pcreate gives back null or an all-zero array, and 0 otherwise.
		this.instance = pcreate(address);
		return instanceInvalid();
	}

	/**
	 * 销毁体温服务实例<br>
	 * インスタンスを破棄する<br>
	 */
	public void clean() {
		// Only a valid handle is destroyed, and it is zeroed right away, so calling clean again or
		// letting finalize run afterwards does nothing further.
		if (this.instanceInvalid() == 0) {
			this.pdestroy(this.instance);
			this.zeroInstance();
		}
	}

	/**
	 * 通知体温服务更新体温
	 * <br>体温サービスに体温を提供する
	 * @param time
	 *            时间，采用体温计发来的时间<br>
	 *            体温計から送られた時間
	 * @param T1
	 *            温度1，乘以1000后的整数值<br>
	 *            温度1（1000倍の整数値）
	 * @param T2
	 *            温度2，乘以1000后的整数值<br>
	 *            温度2（1000倍の整数値）
	 * @return 本地库的处理结果
	 */
	public int update(long time, int T1, int T2) {
		// Converts integer thousandths to floats for the native call; for example, T1 = 36500
		// becomes 36.5F.
		return this.pupdate(this.instance, T1 / 1000.0F,
				T2 / 1000.0F, time);
	}

	/**
	 * 写入上下文数据；实例无效时以null调用本地方法<br>
	 * 
	 * @return 本地库的返回值
	 */
	public int writeContext() {
		if (this.instanceInvalid() == CTM_SUCCESS) {
			return this.pwriteContext(this.instance);
		}
		return this.pwriteContext(null);
	}

	/**
	 * 获取体温服务计算后的体温及测量阶段<br>
	 * 体温サービスが計算した体温と測定段階を取得する
	 * @return DataInfoEntity 体温数据，温度为乘以1000后的整数值；t2Stage始终为{@link #CTM_PROCESS_STAGE_IDLE}
	 * @see DataInfoEntity
	 */
	public DataInfoEntity query() {
		// pgetResult runs before the stability and stage are read, so all three describe the same
		// processing step.
		this.pgetResult(this.instance);
		this.resultStable = this.pgetProcessStable(this.instance);
		this.resultStage = this.pgetProcessStage(this.instance);

		// Scales back to thousandths and truncates toward zero, so 36.5F becomes 36500.
		int t1 = (int) (this.resultT1 * 1000);
		int t2 = (int) (this.resultT2 * 1000);
		DataInfoEntity entity = new DataInfoEntity();
		entity.setT1(t1);
		entity.setT2(t2);
		// Example: stage 0x01 with stable 0x01 gives STABLE, stage 0x01 with stable 0 gives WEAR,
		// and stage 0x02 gives FOLLOW. With stage 0x03 bit 0x01 is tested first, so it resolves as
		// WEAR or STABLE, and any other non-zero value such as 0x04 gives IDLE.
		if (this.resultStage == CTM_PROCESS_STAGE_IDLE) {
			entity.setT1Stage(CTM_PROCESS_STAGE_IDLE);
		} else if ((this.resultStage & 0x01) != 0) {
			if ((this.resultStable & 0x01) != 0) {
				entity.setT1Stage(CTM_PROCESS_STAGE_STABLE);
			} else {
				entity.setT1Stage(CTM_PROCESS_STAGE_WEAR);
			}
		} else if ((this.resultStage & 0x02) != 0) {
			entity.setT1Stage(CTM_PROCESS_STAGE_FOLLOW);
		} else {
			entity.setT1Stage(CTM_PROCESS_STAGE_IDLE);
		}
		// Only T1 is staged; t2Stage is always reported as IDLE.
		entity.setT2Stage(CTM_PROCESS_STAGE_IDLE);
		return entity;
	}

	/**
	 * 设置体温测量类型，仅在实例有效时生效<br>
	 * 体温測定タイプを設定します
	 * @param proc
	 *            体温测量类型<br>
	 *            体温測定タイプ
	 */
	public void setProcessEnable(int proc) {
		// Calls made before a successful init, or after clean, are ignored silently.
		if (this.instanceInvalid() == 0) {
			this.psetProcessEnable(this.instance, proc);
		}
	}

	private native static void psetLogEnable(int enable);

	private native static void psetLogPath(String path);

	private native static int pgetMajorVersion();

	private native static int pgetMinorVersion();

	private native static int pgetRebuildVersion();

	private native static String pgetVersionStringChar();

	private native byte[] pcreate(String address);

	private native void pdestroy(byte[] instance);

	private native int pupdate(byte[] instance, float T1, float T2, long time);

	private native int pwriteContext(byte[] instance);

	private native int pgetResult(byte[] instance);

	private native int pgetProcessStable(byte[] instance);

	private native int pgetProcessStage(byte[] instance);

	private native int psetProcessEnable(byte[] instance, int proc);

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Releases the native instance when the object is collected, if clean was not already
		// called.
		this.clean();
	}

}
