/*
 * Converts a reflected-power ADC reading and a forward power in hundredths of dBm into a
 * standing-wave ratio, using the formula in the comment above.
 */
package aidc.uhf.pda.args_comm.proto_parser;

/* SWR = (1+sqrt(Pr/Pf))/(1-sqrt(Pr/Pf))
 * */

public class UrmSWRConvert {
    private static final double URMXXX_DEF_RX_ATTENUATION = 11.0;
    /**
     * A fifth-degree polynomial in adc, with adc capped at 650, plus the fixed attenuation.
     */
    private static double urmxxx_adc_cdbm_matlab(int adc) {
        double res = 0;
        double p[] = new double[]{
                6.04590606047625e-12,	-1.046873136698087e-08,	6.819862723682632e-06,
                -0.002066184626781256,	0.3281724461271851,		-29.86635936689919
        };
        if( adc > 650){
            adc = 650;
        }
        for (int i = 0; i < 6; ++i) {
            res += p[i] * (Math.pow(adc, 5 - i));
        }
        return res + URMXXX_DEF_RX_ATTENUATION;
    }

    public static float nl_urm_trans_swr_urmxxx(short rx_power_adc, short tx_power_cdbm) {

        // A zero reading returns 10.0 without evaluating the formula.
        if(rx_power_adc == 0){
            return 10.0f;
        }
        double dbm_pf = tx_power_cdbm / 100.0;
        double dbm_pr = urmxxx_adc_cdbm_matlab(rx_power_adc);
        // Converts dBm to watts so the two powers can be divided.
        double pf = Math.pow(10, (dbm_pf - 30) / 10);
        double pr = Math.pow(10, (dbm_pr - 30) / 10);
        double p = Math.sqrt(pr / pf);
        return (float) ((1 + p) / (1 - p));
    }

}
