/*
 * Holds one query result: two temperatures in integer thousandths of a unit, each paired with a
 * stage code. CTMProcess.query fills it through the setters, and it always leaves t2Stage at 0.
 * The class performs no validation, so any int can be stored as a stage.
 */
package com.wellatec.ctm;

/**
 * 
 * <div class="zh">数据实体类</div>
 * 
 * <div class="ja">データエンティティクラス
</div>
 * 
 */
public class DataInfoEntity {
	/**
	 * <div class="zh">温度值T1</div>
	 * 
	 * <div class="ja">体温値T1</div>
	 */
	private int t1;
	/**
	 * <div class="zh">温度测量阶段，取值：<br>
	 * 0：初始状态<br>
	 *  1：实时测量<br>
	 *  2：测量稳定<br>
	 *  3：跟随模式</div>
	 * 
	 * <div class="ja">体温測定の段階、取得：<br>
	 * 0：初期状態<br>
	 * 1：リアルタイム測定<br>
		2：測定安定<br>
		3：フローモード</div>
	 */
	private int t1Stage;
	/**
	 * <div class="zh">温度值T2</div>
	 * 
	 * <div class="ja">体温値T2</div>
	 */
	private int t2;
	/**
	 * <div class="zh">温度测量阶段，取值同t1Stage</div>
	 * 
	 * <div class="ja">体温測定の段階、値はt1Stageと同じ</div>
	 */
	private int t2Stage;
	/**
	 * 
	 * <div class="zh">getter方法t1对应的属性值获取</div>
	 * 
	 * <div class="ja">getter方法t1に対応する属性値を取得します。
</div>
	 * 
	 * @return t1
	 */
	public int getT1() {
		return t1;

	}

	/**
	 * 
	 * <div class="zh"> setter方法t1对应的属性值进行设置</div>
	 * 
	 * <div class="ja">set方法t1に対応する属性値を設定します
</div>
	 * 
	 * @param t1
	 */
	public void setT1(int t1) {
		this.t1 = t1;
	}

	/**
	 * getter方法t1Stage对应的属性值获取
	 * @return
	 */
	public int getT1Stage() {
		return t1Stage;
	}

	/**
	 * setter方法t1Stage对应的属性值进行设置
	 * @param t1Stage
	 */
	public void setT1Stage(int t1Stage) {
		this.t1Stage = t1Stage;
	}

	/**
	 * getter方法t2对应的属性值获取
	 * @return
	 */
	public int getT2() {
		return t2;
	}

	/**
	 * setter方法t2对应的属性值进行设置
	 * @param t2
	 */
	public void setT2(int t2) {
		this.t2 = t2;
	}

	/**
	 * getter方法t2Stage对应的值属性获取
	 * @return
	 */
	public int getT2Stage() {
		return t2Stage;
	}

	/**
	 * 
	 * <div class="zh">setter方法t2Stage对应的属性值进行设置</div>
	 * 
	 * <div class="ja">set方法t2Stageに対応する属性値を設定します</div>
	 * @param t2Stage
	 */
	public void setT2Stage(int t2Stage) {
		this.t2Stage = t2Stage;
	}

	/**
	 * Writes the fields in a fixed order as label:value pairs separated by commas, for example
	 * "t1:36500, t1Stage:2, " followed by the T2 pair.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("t1:").append(this.t1).append(", ");
		builder.append("t1Stage:").append(this.t1Stage).append(", ");
		builder.append("t2:").append(this.t2).append(", ");
		builder.append("t2:").append(this.t2Stage);

		return builder.toString();
	}

	/**
	 * 
	 * <div class="zh">空的构造方法</div>
	 * 
	 * <div class="ja">空の構造メソッド</div>
	 */
	public DataInfoEntity() {
		super();
	}

	/**
	 * 
	 * <div class="zh">带参数的构造方法</div>
	 * 
	 * <div class="ja">パラメータ化されたコンストラクタ</div>
	 * @param t1
	 * @param t1Stage
	 * @param t2
	 * @param t2Stage
	 */
	public DataInfoEntity(int t1, int t1Stage, int t2, int t2Stage) {
		// Stores the four values as given, in the order t1, t1Stage, t2, t2Stage; a caller that
		// swaps a temperature and a stage argument gets no error.
		super();
		this.t1 = t1;
		this.t1Stage = t1Stage;
		this.t2 = t2;
		this.t2Stage = t2Stage;
	}
}
