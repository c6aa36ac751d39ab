// Replacement of the base library kd.occ.ocbase, written for running here.
package kd.occ.ocbase.common.enums.channel;

/**
 * The property of a channel, with its stored code.
 */
public enum ChannelProperty {
	DIRECT_CHANNEL("1"),
	MIX_CHANNEL("3");

	private final String code;

	ChannelProperty(String code) {
		this.code = code;
	}

	/**
	 * The constant of a stored code, null for an unknown code.
	 */
	public static ChannelProperty ChannelProperty(String code) {
		for (ChannelProperty property : values()) {
			if (property.code.equals(code)) {
				return property;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return code;
	}
}
