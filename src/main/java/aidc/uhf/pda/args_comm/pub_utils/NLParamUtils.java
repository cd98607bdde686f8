/*
 * Gathers the reader's current settings from an NLApisModule into a map keyed by the KEY_NL_URM_*
 * names. Each private getter allocates an output holder, passes it to the matching module query
 * and treats a return of 0 as success. getAllParams then serializes each result with one shared
 * Gson instance. Depending on the getter, a failed query becomes an empty string, an empty JSON
 * object or a fallback number. The carrier-wave entry alone is built as plain text rather than as
 * one JSON value.
 */
package aidc.uhf.pda.args_comm.pub_utils;

import aidc.uhf.pda.args_comm.NLApisModule;
import aidc.uhf.pda.args_comm.NLArgUrmDefines;
import aidc.uhf.pda.args_comm.NLRegularTimeT;
import aidc.uhf.pda.args_comm.NLUfcExtCmdsT;
import aidc.uhf.pda.args_comm.NLUfcMultiSelectT;
import aidc.uhf.pda.args_comm.NLUrmAntsOnlineT;
import aidc.uhf.pda.args_comm.NLUrmAntsParamT;
import aidc.uhf.pda.args_comm.NLUrmExtGpioConfigT;
import aidc.uhf.pda.args_comm.NLUrmFreqsT;
import aidc.uhf.pda.args_comm.NLUrmProtoT;
import aidc.uhf.pda.args_comm.NLUrmTagAddtionalDataT;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class NLParamUtils {

	/**
	 * Map keys for the two input and two output GPIO levels reported by getGpio.
	 */
	private final String KEY_GPI_0 = "GPI_0";
	private final String KEY_GPI_1 = "GPI_1";
	private final String KEY_GPO_0 = "GPO_0";
	private final String KEY_GPO_1 = "GPO_1";

	/**
	 * Levels compared against in getGpio; only a level equal to ON reads as true.
	 */
	private final int OFF = 0;
	private final int ON = 1;

	public final static String KEY_NL_URM_ANTS_ON_LINE = "NLUrmAntsOnline"; // 天线在线状态NLUrmAntsOnline
	public final static String KEY_NL_URM_CARRIER_WAVE = "NLUrmCarrierWave"; // 载波状态NLUrmCarrierWave
	public final static String KEY_NL_URM_GPIO = "NLUrmGpio"; 	// GPIO状态
	public final static String KEY_NL_URM_MODULE_TEMPERATURE = "NLUrmModuleTemperature"; // 模块温度
	public final static String KEY_NL_URM_TAG_POWER = "NLUrmTagPower"; // 天线功率
	public final static String KEY_NL_URM_MULTI_SELECT = "NLUrmMultiSelect"; // 多重询查器
	public final static String KEY_NL_URM_EXT_CMD = "NLUrmExtCmd"; // 扩展命令
	public final static String KEY_NL_URM_FREQ = "NLUrmFreq"; // 频率
	public final static String KEY_NL_URM_TAG_CFG = "NLUrmTagCfg"; // 标签配置
	public final static String KEY_NL_URM_TAG_PROTOCOL = "NLUrmTagProtocol"; // 标签识别协议
	public final static String KEY_NL_URM_INVENTORY_SCENE = "NLUrmInventoryScene"; // 盘点场景

	private Gson gson = new Gson();

	/**
	 * A null module yields an empty map; otherwise all eleven keys are filled, each query running
	 * once in the order listed.
	 */
	public Map<String, String> getAllParams(NLApisModule nlApisModule) {
		Map<String, String> params = new HashMap<>();
		if (nlApisModule == null)
			return params;
		params.put(KEY_NL_URM_ANTS_ON_LINE, getParamData(getAntenna(nlApisModule)));
		params.put(KEY_NL_URM_CARRIER_WAVE, getCarrierWave(nlApisModule));
		params.put(KEY_NL_URM_GPIO, getParamData(getGpio(nlApisModule)));
		params.put(KEY_NL_URM_MODULE_TEMPERATURE, getParamData(getModuleTemperature(nlApisModule)));
		params.put(KEY_NL_URM_TAG_POWER, getParamData(getPower(nlApisModule)));
		params.put(KEY_NL_URM_MULTI_SELECT, getParamData(getMultiSelect(nlApisModule)));
		params.put(KEY_NL_URM_EXT_CMD, getParamData(getExtCmds(nlApisModule)));
		params.put(KEY_NL_URM_FREQ, getParamData(getFreqs(nlApisModule)));
		params.put(KEY_NL_URM_TAG_CFG, getParamData(getTagConfig(nlApisModule)));
		params.put(KEY_NL_URM_TAG_PROTOCOL, getParamData(getTagProtocol(nlApisModule)));
		params.put(KEY_NL_URM_INVENTORY_SCENE, getParamData(getInventoryScene(nlApisModule)));
		return params;
	}

	/**
	 * Null, which several getters return on a failed query, becomes an empty string rather than
	 * the JSON text null; primitive results such as the temperature are boxed and so always
	 * serialize.
	 */
	private String getParamData(Object obj) {
		if (obj == null)
			return "";
		return gson.toJson(obj);
	}

	private NLUrmAntsOnlineT getAntenna(NLApisModule nlApisModule) {
		NLUrmAntsOnlineT antsOnlined = new NLUrmAntsOnlineT();
		int err = nlApisModule.nlUFCGetAntennaOnlineState(antsOnlined);
		if (err == 0)
			return antsOnlined;
		return null;
	}

	/**
	 * Joins three name:value pairs with no separator between them, for example
	 * RemainOn:trueWorkPercent:30CustomRegular:["100","50"].
	 */
	public String getCarrierWave(NLApisModule nlApisModule) {
		StringBuffer params = new StringBuffer();
		params.append("RemainOn").append(":").append(getRemainOn(nlApisModule));
		params.append("WorkPercent").append(":").append(getWorkPercent(nlApisModule));
		params.append("CustomRegular").append(":").append(getCustomRegular(nlApisModule));
		return params.toString();
	}

	/**
	 * A failed query reads as false, the same as a reader whose carrier is not kept on.
	 */
	private boolean getRemainOn(NLApisModule nlApisModule) {
		boolean[] bRemainOn = new boolean[1];
		int err = nlApisModule.nlUFCGetCarrayWaveRemainOn(bRemainOn);
		if (err == 0)
			return bRemainOn[0];
		return false;
	}

	/**
	 * The byte is printed as a signed decimal; a failed query gives an empty string.
	 */
	private String getWorkPercent(NLApisModule nlApisModule) {
		byte[] paPercent = new byte[1];
		int err = nlApisModule.nlUFCGetInventoryPAPersent(paPercent);
		if (err == 0)
			return String.valueOf(paPercent[0]);
		return "";
	}

	/**
	 * Builds a two-element JSON array: the FCC regulatory nominal time, or -1 when that setting is
	 * disabled, followed by the inventory idle time. A slot whose query fails is left unset.
	 */
	private String getCustomRegular(NLApisModule nlApisModule) {
		String[] data = new String[2];
		NLRegularTimeT regularTime = new NLRegularTimeT(NLArgUrmDefines.REG_ID_FCC);
		int nominalErr = nlApisModule.nlUFCGetInventoryRegularTime(regularTime);
		if (nominalErr == 0) {
			if (regularTime.mEnable) {
				data[0] = String.valueOf(regularTime.nominal);
			} else {
				data[0] = "-1";
			}
		}
		int[] idleTime = new int[1];
		int idleErr = nlApisModule.nlUFCGetInventoryIdleTime(idleTime);
		if (idleErr == 0) {
			data[1] = String.valueOf(idleTime[0]);
		}
		return gson.toJson(data);
	}

	private Map<String, Boolean> getGpio(NLApisModule nlApisModule) {
		Map<String, Boolean> gpio = new HashMap<>();
		NLUrmExtGpioConfigT cfg = new NLUrmExtGpioConfigT();
		int err = nlApisModule.nlUFCGetGpioState(cfg);
		if (err == 0) {
			// Any level other than 1 maps to false. When the query fails, the map stays empty and
			// serializes as {}.
			gpio.put(KEY_GPI_0, cfg.gpiLvl[0] == ON ? true : false);
			gpio.put(KEY_GPI_1, cfg.gpiLvl[1] == ON ? true : false);
			gpio.put(KEY_GPO_0, cfg.gpoLvl[0] == ON ? true : false);
			gpio.put(KEY_GPO_1, cfg.gpoLvl[1] == ON ? true : false);
		}
		return gpio;
	}

	/**
	 * A failed read returns 0 in place of a temperature.
	 */
	private int getModuleTemperature(NLApisModule nlApisModule) {
		int[] toc = new int[1];
		int err = nlApisModule.nlUFCGetTemperature(toc);
		if (err == 0)
			return toc[0];
		return 0;
	}

	private NLUrmAntsParamT getPower(NLApisModule nlApisModule) {
		NLUrmAntsParamT power = new NLUrmAntsParamT();
		int err = nlApisModule.nlUFCGetAntsPower(power);
		if (err == 0)
			return power;
		return null;
	}

	/**
	 * Also returns null when the query succeeds but reports no select entries, so an empty select
	 * list serializes as an empty string.
	 */
	private NLUfcMultiSelectT getMultiSelect(NLApisModule nlApisModule) {
		NLUfcMultiSelectT selects = new NLUfcMultiSelectT();
		int err = nlApisModule.nlUFCGetSelects(selects);
		if (err != 0)
			return null;
		if (selects.count <= 0)
			return null;
		return selects;
	}

	private NLUfcExtCmdsT getExtCmds(NLApisModule nlApisModule) {
		NLUfcExtCmdsT extCmds = new NLUfcExtCmdsT();
		int err = nlApisModule.nlUFCGetExtCmds(extCmds);
		if (err == 0)
			return extCmds;
		return null;
	}

	private NLUrmFreqsT getFreqs(NLApisModule nlApisModule) {
		NLUrmFreqsT nlUrmFreqsT = new NLUrmFreqsT();
		int err = nlApisModule.nlUFCGetFreqList(nlUrmFreqsT);
		if (err == 0)
			return nlUrmFreqsT;
		return null;
	}

	private NLUrmTagAddtionalDataT getTagConfig(NLApisModule nlApisModule) {
		NLUrmTagAddtionalDataT cfg = new NLUrmTagAddtionalDataT();
		int err = nlApisModule.nlUFCGetTagAdditionCfg(cfg);
		if (err == 0)
			return cfg;
		return null;
	}

	private NLUrmProtoT getTagProtocol(NLApisModule nlApisModule) {
		NLUrmProtoT proto = new NLUrmProtoT();
		int err = nlApisModule.nlUFCGetTagProtocal(proto);
		if (err == 0)
			return proto;
		return null;
	}

	/**
	 * Returns -1 when the query fails; otherwise returns the scene id byte widened to int.
	 */
	private int getInventoryScene(NLApisModule nlApisModule) {
		byte[] sceneId = new byte[1];
		int err = nlApisModule.nlUFCGetInventoryScene(sceneId);
		if (err == 0)
			return sceneId[0];
		return -1;
	}

}
