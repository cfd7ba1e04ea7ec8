package com.wellatec.adv;

/**
 * 体温实体对象
 * 
 *
 */
public class TemperatureEntity {
    /**
     * Slot timestamp set by AdvEntity.parse; adjacent slots differ by 16.
     */
    private int time; // 体温数据对应的时间戳

    /**
     * Both temperatures arrive from AdvEntity as (12-bit raw + 500) * 10, so 5000..45950. The
     * setters accept any int.
     */
    private int mainTemperature;

    private int auxTemperature;

    /**
     * 体温实体对象
     * 
     * @param time 时间戳时间
     * @param main 主体温度
     * @param aux 辅助温度
     */
    public TemperatureEntity(int time, int main, int aux) {
        this.time = time;
        this.mainTemperature = main;
        this.auxTemperature = aux;
    }

    /**
     * @return the time
     */
    public int getTime() {
        return time;
    }

    /**
     * @param time the time to set
     */
    public void setTime(int time) {
        this.time = time;
    }

    /**
     * @return the mainTemperature
     */
    public int getMainTemperature() {
        return mainTemperature;
    }

    /**
     * @param mainTemperature the mainTemperature to set
     */
    public void setMainTemperature(int mainTemperature) {
        this.mainTemperature = mainTemperature;
    }

    /**
     * @return the auxTemperature
     */
    public int getAuxTemperature() {
        return auxTemperature;
    }

    /**
     * @param auxTemperature the auxTemperature to set
     */
    public void setAuxTemperature(int auxTemperature) {
        this.auxTemperature = auxTemperature;
    }

    @Override
    public String toString() {
        return "TemperatureEntity{" +
                "time=" + time +
                ", mainTemperature=" + mainTemperature +
                ", auxTemperature=" + auxTemperature +
                '}';
    }
}
