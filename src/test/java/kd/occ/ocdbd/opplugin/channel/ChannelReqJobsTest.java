/*
 * Tests the channel-request operations register, authsuccess, authfalse, unaudit and
 * oneclickauthsuccess, checking the partner users and user-role rows they leave behind. Every test
 * starts from two requests, a and b, seeded in seed. Both point at the same org, partner and
 * channel. Operations run through ok or run, then the records are reloaded to check their fields.
 * Order matters within a test: authsuccess, authfalse and the one-click run on a and b are
 * exercised only after register has created the users they change.
 */
package kd.occ.ocdbd.opplugin.channel;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocdbd.opplugin.JobTestSupport;

class ChannelReqJobsTest extends JobTestSupport {

	static final String REQ = "ocdbd_channelreq";

	/**
	 * Both ids are stored as ocdbd_role rows in seed. REG_ROLE is the role asserted after
	 * register, and AUTH_ROLE the role asserted after authsuccess.
	 */
	static final long REG_ROLE = 1671796626462885888L, AUTH_ROLE = 1252179574154954752L;

	/**
	 * org, partner and channel are shared by every request built through req; a and b are the
	 * requests with usernames "ua" and "ub".
	 */
	DynamicObject org, partner, channel, a, b;

	@BeforeEach
	void seed() {
		stored("ocdbd_role", "id", REG_ROLE);
		stored("ocdbd_role", "id", AUTH_ROLE);
		org = stored("bos_org", "number", "O1");
		partner = stored("bd_bizpartner", "number", "P1");
		channel = stored("ocdbd_channel", "number", "C1");
		a = req("ua");
		b = req("ub");
	}

	/**
	 * The number is "R" plus the username, so req("ua") gets "Rua", with status "A". The channel's
	 * key fills both channeltype_id and channel_id. Pairs in more go through with last, so they
	 * override the defaults, as req("uc", "status", "C", ...) does. The request is stored before
	 * it is returned.
	 */
	DynamicObject req(String username, Object... more) {
		return store(with(fresh(REQ, "number", "R" + username, "name", "N", "username", username, "email", "e@x",
				"phone", "130", "channeltype_id", channel.getPkValue(), "saleorg_id", org.getPkValue(),
				"partner_id", partner.getPkValue(), "channel_id", channel.getPkValue(), "status", "A"), more));
	}

	/**
	 * Loads every record of the entity whose property equals the primary key of ref, with an empty
	 * select-field list.
	 */
	static DynamicObject[] find(String entity, String property, DynamicObject ref) {
		return BusinessDataServiceHelper.load(entity, "", new QFilter(property, "=", ref.getPkValue()).toArray());
	}

	/**
	 * Asserts that exactly one partner user points back at the request, so a missing or duplicated
	 * user fails here rather than in a later field check.
	 */
	static DynamicObject user(DynamicObject req) {
		DynamicObject[] users = find("ocdbd_bizpartneruser", "channelreq", req);
		assertEquals(1, users.length);
		return users[0];
	}

	/**
	 * Reads only the first rolescope row; a user with an empty collection would throw instead of
	 * failing an assertion.
	 */
	static long role(DynamicObject user) {
		return user.getDynamicObjectCollection("rolescope").get(0).getLong("fbasedataid_id");
	}

	/**
	 * Keys are passed in argument order in a single run, so one operation covers several requests.
	 * A failed result fails the test, with the collected messages as its text.
	 */
	OperationResult ok(String op, DynamicObject... reqs) {
		Object[] pks = new Object[reqs.length];
		for (int i = 0; i < pks.length; i++) {
			pks[i] = reqs[i].getPkValue();
		}
		OperationResult result = run(op, REQ, pks);
		assertTrue(result.isSuccess(), messages(result));
		return result;
	}

	@Test
	void registerSavesOneUserPerRequestWithRoles() {
		ok("register", a, b);
		for (DynamicObject r : new DynamicObject[]{a, b}) {
			DynamicObject u = user(r);
			assertEquals(r.getString("username"), u.getString("username"));
			assertEquals("e@x", u.getString("email"));
			assertEquals("130", u.getString("phone"));
			assertEquals("B", u.getString("registertype"));
			assertEquals(org.getPkValue(), u.getLong("org_id"));
			assertEquals(partner.getPkValue(), u.getLong("bizpartner_id"));
			assertEquals(REG_ROLE, role(u));
			assertEquals("1", u.getString("enable"));
			assertEquals("A", u.getString("status"));
			assertEquals(1L, u.getLong("creator_id"));
			assertNotNull(u.getDate("createtime"));
			DynamicObject[] roles = find("ocdbd_bizuserrole", "user", u);
			assertEquals(1, roles.length);
			assertEquals(REG_ROLE, roles[0].getLong("role_id"));
			assertEquals(org.getPkValue(), roles[0].getLong("org_id"));
			// Besides the user fields, register marks the request itself with registerstatus "B".
			assertEquals("B", load(r).getString("registerstatus"));
		}
	}

	@Test
	void authSuccessAuditsTheUsersWithChannelAndRole() {
		ok("register", a, b);
		ok("authsuccess", a, b);
		for (DynamicObject r : new DynamicObject[]{a, b}) {
			DynamicObject u = user(r);
			assertEquals("A", u.getString("registertype"));
			assertEquals(channel.getPkValue(), u.getLong("orderchannelid_id"));
			assertEquals(AUTH_ROLE, role(u));
			assertEquals("C", u.getString("status"));
			assertEquals("B", load(r).getString("authstatus"));
		}
	}

	@Test
	void authFalseDisablesOnlyTheUsersOfTheRefusedRequests() {
		ok("register", a, b);
		ok("authfalse", a);
		assertEquals("C", load(a).getString("authstatus"));
		assertEquals("0", user(a).getString("enable"));
		assertEquals("1", user(b).getString("enable"));
	}

	@Test
	void unauditResetsStatusAndDownstreamStatus() {
		// c starts audited (status "C") with botpstatus "B"; unaudit must put both back to "A".
		DynamicObject c = req("uc", "status", "C", "botpstatus", "B");
		ok("unaudit", c);
		assertEquals("A", load(c).getString("status"));
		assertEquals("A", load(c).getString("botpstatus"));
	}

	@Test
	void oneClickSubmitsAuditsAndApproves() {
		ok("register", a, b);
		ok("oneclickauthsuccess", a, b);
		for (DynamicObject r : new DynamicObject[]{a, b}) {
			assertEquals("C", load(r).getString("status"));
			assertEquals("B", load(r).getString("authstatus"));
			assertEquals("C", user(r).getString("status"));
		}
	}

	@Test
	void oneClickGoesOnWithTheOthersAndFailsWithCollectedMessages() {
		// audited already has status "C" and approved already has authstatus "B"; a and b are
		// fresh requests listed around them.
		DynamicObject audited = req("ud", "status", "C"), approved = req("up", "authstatus", "B");
		OperationResult result = run("oneclickauthsuccess", REQ, a.getPkValue(), audited.getPkValue(), approved.getPkValue(),
				b.getPkValue());
		// The run fails as a whole, with one message for the audited request and one for the
		// approved request. a, b and approved still end with status "C" and authstatus "B", so one
		// refused request does not stop the others. audited keeps a null authstatus.
		assertFalse(result.isSuccess());
		assertTrue(result.getMessage().contains("status C") && result.getMessage().contains("不能重复认可"), result.getMessage());
		for (DynamicObject r : new DynamicObject[]{a, b, approved}) {
			assertEquals("C", load(r).getString("status"));
			assertEquals("B", load(r).getString("authstatus"));
		}
		assertNull(load(audited).getString("authstatus"));
	}

	@Test
	void validatorRefusesOnlyTheBadRequests() {
		// blank has an empty username, opened is already registered (registerstatus "B"), and
		// approved already has authstatus "B".
		DynamicObject blank = req(""), opened = req("uo", "registerstatus", "B"), approved = req("up", "authstatus", "B");
		// Only a passes the validator. blank and opened each add their own message, and no partner
		// user is created for either of them.
		OperationResult result = run("register", REQ, blank.getPkValue(), a.getPkValue(), opened.getPkValue());
		assertTrue(messages(result).contains("开通人员账号为空"), messages(result));
		assertTrue(messages(result).contains("不能重复开通"), messages(result));
		assertEquals("B", load(a).getString("registerstatus"));
		assertEquals(0, find("ocdbd_bizpartneruser", "channelreq", blank).length);
		assertEquals(0, find("ocdbd_bizpartneruser", "channelreq", opened).length);
		// The second run gives exactly one error, for approved, while a still moves its user to
		// status "C".
		result = run("authsuccess", REQ, approved.getPkValue(), a.getPkValue());
		assertEquals(1, result.getAllErrorInfo().size());
		assertTrue(messages(result).contains("不能重复认可"), messages(result));
		assertEquals("C", user(a).getString("status"));
	}
}
