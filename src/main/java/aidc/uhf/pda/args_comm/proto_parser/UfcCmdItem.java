/*
 * Holds one parsed response sub-command: its tags, separator, storage text, acknowledgement
 * character, value and value length.
 */
package aidc.uhf.pda.args_comm.proto_parser;

public class UfcCmdItem {
    public String cmd_tag = null;
    public String sub_tag = null;
    public String sep_char = null;
    public String storage = null;
    public String ack = null;
    public int val_len = 0;
    public String value = null;
}
