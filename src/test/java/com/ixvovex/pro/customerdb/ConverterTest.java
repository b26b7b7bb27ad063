/*
 * Parses JSON with Jackson into the cloud manager DTOs, runs them through Converter and checks the
 * resulting records; in the other direction it serialises the converter's requests back to JSON
 * and searches the text. The Converter's MessageSupport sits on an empty StaticMessageSource, so
 * status and type fields come out as message keys, formed from a prefix and the enum value.
 * Requests take the account id from the ExecutionContext that the second test starts, and
 * endContext ends it after each test.
 */
package com.ixvovex.pro.customerdb;

import static com.ixvovex.pro.Wiring.wire;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvovex.cloud.cloudmanager.common.dto.CustomerDbResponse;
import com.ixvovex.cloud.cloudmanager.common.dto.NetworkResponse;
import com.ixvovex.pro.armi.customerdb.CreateNetworkRecord;
import com.ixvovex.pro.armi.customerdb.CustomerDbStatus;
import com.ixvovex.pro.armi.customerdb.NetworkRecord;
import com.ixvovex.pro.armi.customerdb.VpnRecord;
import com.ixvovex.pro.common.context.ExecutionContext;
import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.data.i18n.MessageSupport;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.StaticMessageSource;

/**
 * The mapping between the cloud manager's answers and requests (as JSON on the wire) and the
 * records of the remote CustomerDbService. Without a message bundle a status reads as its key.
 */
class ConverterTest {

	/**
	 * A default ObjectMapper fails on properties it does not know, so the JSON below may only use
	 * fields the DTOs declare.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * The message source is empty, which is why the expected statuses below are keys such as
	 * PROMSG_NETWORK_STATUS_AVAILABLE rather than translated text.
	 */
	private final Converter converter = wire(new Converter(),
			"messageSource", wire(new MessageSupport(), "messageSource", new StaticMessageSource()));

	@AfterEach
	void endContext() {
		// Ends the context that the second test starts, so it does not carry over into other
		// tests.
		ExecutionContextManager.endContext();
	}

	@Test
	void aNetworkShowsItsStatusTypeVpnsAndMigrationWithEmptyValuesForMissingParts() throws Exception {
		NetworkRecord network = converter.convert(JSON.readValue("""
				{"id": "n1", "cidr": "10.20.0.0/16", "status": "AVAILABLE", "type": "TEST", "vpns": [
				  {"id": "v1", "networkId": "n1", "onPremiseCIDR": "192.168.0.0/24", "onPremisePublicIP": "1.2.3.4",
				   "description": "office", "status": "CREATING"}]}""", NetworkResponse.class));
		assertEquals("10.20.0.0/16", network.cidr);
		assertEquals("PROMSG_NETWORK_STATUS_AVAILABLE", network.status);
		assertEquals("PROMSG_NETWORK_TYPE_TEST", network.type);
		// The first JSON has no pinghost and no migration; the converter gives an empty string for
		// the pinghost and a migration record with a null id, not a null migration.
		assertEquals("", network.pinghost);
		assertNull(network.migration.id);
		assertEquals("PROMSG_VPN_STATUS_CREATING", network.vpns.get(0).status);

		// The second network supplies the parts the first one lacked, with an empty vpns array.
		network = converter.convert(JSON.readValue("""
				{"id": "n2", "status": "CREATING", "type": "PRODUCTION", "vpns": [], "pinghost": "10.20.0.4",
				 "migration": {"id": "m1", "scheduledTime": 1700000000000, "status": "SCHEDULED"}}""", NetworkResponse.class));
		assertEquals("10.20.0.4", network.pinghost);
		// The scheduled time passes through as the same long value.
		assertEquals(1700000000000L, network.migration.scheduledTime);
		// Migration statuses use their own key prefix, PROMSG_CUSTOMER_DB_MIGRATION_STATUS_, which
		// differs from the network and VPN prefixes.
		assertEquals("PROMSG_CUSTOMER_DB_MIGRATION_STATUS_SCHEDULED", network.migration.status);
	}

	@Test
	void aCustomerDbWithoutNetworkOrAliasShowsEmptyValuesAndRequestsCarryTheCallersAccount() throws Exception {
		CustomerDbStatus db = converter.convert(JSON.readValue("""
				{"id": "d1", "dbClass": "db.t3.small", "dbStorageSize": 20, "status": "NOT_SET_UP"}""", CustomerDbResponse.class));
		// The JSON has no network and no alias, so cidr and endpointAlias come out as empty
		// strings, not null.
		assertEquals("", db.cidr);
		assertEquals("", db.endpointAlias);
		assertEquals("PROMSG_CUSTOMER_DB_STATUS_NOT_SET_UP", db.status);
		db = converter.convert(JSON.readValue("""
				{"id": "d1", "alias": "db.acme", "status": "AVAILABLE", "network": {"cidr": "10.20.0.0/16"}}""", CustomerDbResponse.class));
		// cidr is taken from the nested network object, and alias is copied into endpointAlias.
		assertEquals("10.20.0.0/16", db.cidr);
		assertEquals("db.acme", db.endpointAlias);

		// The third argument, 42, is the account id that both requests below must carry.
		ExecutionContextManager.startContext(ExecutionContext.forDnsName("acme.example", "acme", 42L));
		VpnRecord vpn = new VpnRecord();
		vpn.onPremiseCIDR = "192.168.0.0/24";
		// The network id is passed apart from the VpnRecord and ends up in the request's
		// networkId.
		String vpnRequest = JSON.writeValueAsString(converter.convert("n1", vpn));
		assertTrue(vpnRequest.contains("\"accountId\":42") && vpnRequest.contains("\"networkId\":\"n1\""), vpnRequest);
		CreateNetworkRecord create = new CreateNetworkRecord();
		create.assignAutomatically = true;
		String networkRequest = JSON.writeValueAsString(converter.convert(create));
		assertTrue(networkRequest.contains("\"accountId\":42") && networkRequest.contains("\"assignAutomatically\":true"), networkRequest);
	}
}
