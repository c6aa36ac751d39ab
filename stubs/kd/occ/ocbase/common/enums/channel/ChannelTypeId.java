// Replacement of the base library kd.occ.ocbase, written for running here.
package kd.occ.ocbase.common.enums.channel;

/**
 * The type of a channel, with its stored type id code.
 */
public enum ChannelTypeId {
	NEIBUZUZHI("1"),
	ZHIYINGMENDIAN_DULIHESUAN("2"),
	JIAMENGMENDIAN_DULIHESUAN("3"),
	QITA("4");

	private final String code;

	ChannelTypeId(String code) {
		this.code = code;
	}

	/**
	 * The constant of a stored code, null for an unknown code.
	 */
	public static ChannelTypeId ChannelTypeId(String code) {
		for (ChannelTypeId typeId : values()) {
			if (typeId.code.equals(code)) {
				return typeId;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return code;
	}
}
