/*
 * Tests the validators that save runs on ocdbd_channel. Each case builds a channel whose channel
 * type has a given typeid, saves it and checks the joined messages, where an empty string means
 * the save passed. The duplicate checks follow the system property
 * occ.param.checkrepatecontroltype. resetParam clears that property after every test, so a value
 * set in one test cannot change the outcome of another.
 */
package kd.occ.ocdbd.opplugin.channel.validator;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.occ.ocdbd.opplugin.JobTestSupport;

class ChannelValidatorTest extends JobTestSupport {

	/**
	 * CUSTOMER is the customer-required message fragment; DUP is the duplicate-channel fragment.
	 */
	private static final String CUSTOMER = "客户必填", DUP = "渠道档案已有重复";

	@AfterEach
	void resetParam() {
		System.clearProperty("occ.param.checkrepatecontroltype");
	}

	/**
	 * Each call stores a new channel type, so no two channels share a type record. Trailing values
	 * override the defaults, so "channeltype", null leaves the channel without a type.
	 */
	private static DynamicObject channel(String typeid, Object... values) {
		DynamicObject type = stored("ocdbd_channeltype", "typeid", typeid);
		return with(fresh("ocdbd_channel", "channeltype", type, "saleorg", stored("bos_org")), values);
	}

	/**
	 * Whether the channel is new (key 0) is read before the save, because the save assigns the
	 * key. For a new channel the record must exist exactly when the result succeeds. This
	 * separates warnings that still save from refusals that don't.
	 */
	private static String save(DynamicObject channel) {
		boolean isNew = channel.getPkValue().equals(0L);
		OperationResult result = run("save", "ocdbd_channel", channel);
		if (isNew) {
			assertEquals(result.isSuccess(), load(channel) != null);
		}
		return messages(result);
	}

	@Test
	void saveAndSubmitNewChannel() {
		// Both flags are set to true but come back false after save; submit then moves status to
		// "B".
		DynamicObject c = channel("4", "channelproperty", "1", "issalechannel", true, "isorderchannel", true);
		assertEquals("", save(c));
		assertFalse(load(c).getBoolean("issalechannel") || load(c).getBoolean("isorderchannel"));
		assertTrue(run("submit", "ocdbd_channel", c.getPkValue()).isSuccess());
		assertEquals("B", load(c).getString("status"));
	}

	@Test
	void customerByPropertyAndType() {
		// A customer is required for typeid 2 with property 1 and for typeid 1 with property 3,
		// but not for typeid 1 with property 1. Typeid 3 with property 3 passes once a customer is
		// given. Clearing the type keeps the error, and pointing channeltype_id at a typeid-1 type
		// removes it.
		assertTrue(save(channel("2", "channelproperty", "1")).contains(CUSTOMER));
		assertTrue(save(channel("1", "channelproperty", "3")).contains(CUSTOMER));
		assertEquals("", save(channel("1", "channelproperty", "1")));
		assertEquals("", save(channel("3", "channelproperty", "3", "customer", stored("bd_customer"))));
		assertTrue(save(channel("2", "channelproperty", "1", "channeltype", null)).contains(CUSTOMER));
		assertEquals("", save(channel("2", "channelproperty", "1", "channeltype_id", stored("ocdbd_channeltype", "typeid", "1").getPkValue())));
	}

	@Test
	void orgRequiredAndPartnerFixed() {
		assertTrue(save(channel("4", "saleorg", null)).contains("业务组织不能为空"));
		DynamicObject c = channel("4", "partner", stored("bd_bizpartner"));
		save(c);
		// The edit changes the partner and clears saleorg; only the partner message is asserted.
		// Resaving the unchanged record passes.
		DynamicObject edited = with(load(c), "partner", stored("bd_bizpartner"), "saleorg", null);
		assertTrue(save(edited).contains("商务伙伴不能修改"));
		assertEquals("", save(load(c)));
	}

	@Test
	void oneChannelPerOrgForUniqueTypes() {
		// Typeids 1 to 3 allow one channel per org, with the org message for 1 and the store
		// message for 2 and 3. Resaving the first passes, so a record never clashes with itself.
		// Typeid 4 allows a second channel on the same org.
		String[] expected = {"该业务组织已经建立", "该门店已经建立", "该门店已经建立"};
		for (int i = 0; i < 3; i++) {
			DynamicObject first = channel(String.valueOf(i + 1)), org = first.getDynamicObject("saleorg");
			save(first);
			DynamicObject second = fresh("ocdbd_channel", "channeltype_id", first.getDynamicObject("channeltype").getPkValue(), "saleorg", org);
			assertTrue(save(second).contains(expected[i]));
			assertEquals("", save(load(first)));
		}
		DynamicObject other = channel("4");
		save(other);
		assertEquals("", save(with(channel("4"), "saleorg", other.get("saleorg"))));
	}

	@Test
	void parentPhoneAndSaleOrgRows() {
		String cycle = "上级渠道不能为自己";
		// A parent with the same longid "1.5", or one below it such as "1.5.7", is refused as a
		// cycle; the sibling "1.6" is accepted.
		assertTrue(save(channel("4", "longid", "1.5", "parent", stored("ocdbd_channel", "longid", "1.5"))).contains(cycle));
		assertTrue(save(channel("4", "longid", "1.5", "parent", stored("ocdbd_channel", "longid", "1.5.7"))).contains(cycle));
		assertEquals("", save(channel("4", "longid", "1.5", "parent", stored("ocdbd_channel", "longid", "1.6"))));
		// "12-34" is refused, while a landline number surrounded by spaces is accepted.
		assertTrue(save(channel("4", "phone", "12-34")).contains("正确的手机号码"));
		assertEquals("", save(channel("4", "phone", " 010-12345678 ")));
		DynamicObject c = channel("4");
		// A null row in the sale-org collection triggers the sale-org-required message.
		c.getDynamicObjectCollection("slaeorginfo").add(null);
		assertTrue(save(c).contains("销售组织不能为空"));
	}

	@Test
	void duplicateNameOrCreditCodeByParameter() {
		DynamicObject first = channel("4", "name", "A", "creditcode", "X");
		save(first);
		// With value "1", a matching name or a matching credit code is refused, but the first
		// record can still be resaved. With "2", the message appears yet the channel is saved.
		// With the property cleared, the same name passes.
		System.setProperty("occ.param.checkrepatecontroltype", "1");
		assertEquals("", save(load(first)));
		assertTrue(save(channel("4", "name", "A")).contains(DUP));
		assertTrue(save(channel("4", "name", "B", "creditcode", "X")).contains(DUP));
		System.setProperty("occ.param.checkrepatecontroltype", "2");
		DynamicObject warned = channel("4", "name", "A");
		assertTrue(save(warned).contains(DUP) && load(warned) != null);
		resetParam();
		assertEquals("", save(channel("4", "name", "A")));
	}

	@Test
	void sameNamePartnerWarnings() {
		// One partner named A gives the single-match warning and two named B give the
		// multiple-match warning; both channels are still saved. An explicit partner suppresses
		// the warning.
		stored("bd_bizpartner", "name", "A");
		stored("bd_bizpartner", "name", "B");
		stored("bd_bizpartner", "name", "B");
		DynamicObject a = channel("4", "name", "A"), b = channel("4", "name", "B");
		assertTrue(save(a).contains("存在相同名称的商务伙伴") && load(a) != null);
		assertTrue(save(b).contains("存在多个相同名称的商务伙伴") && load(b) != null);
		assertEquals("", save(channel("4", "name", "A", "partner", stored("bd_bizpartner"))));
	}
}
