/*
 * Calls ITOMEEAPIServlet.service with mock requests for each eeRequestFlow code. It checks the
 * JSON reply, the payloads recorded by ITOMEEDataTransfer and, for the persisting flow, the audit
 * rows in an in-memory H2 database. The recorded payloads live in one shared list that is emptied
 * before each test, so each test sees only its own sends.
 */
package com.me.opmanager.itomee.apifw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.api.ITOMEEAPIServlet;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Each flow as the stand-in API servlet runs it: the reply, what was sent to probes, the audits. */
class RequestFlowTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive when connections close, so the audit
     * code's cached connection and the test's own connection see the same tables.
     */
    private static final String DB = "jdbc:h2:mem:audit;DB_CLOSE_DELAY=-1";
    private static final String ALARM = "/api/json/alarm/clearAlarm";
    private static final String ACK = "{\"result\":{\"message\":\"Bulk operations have been initiated to probes, please check after some time.\"}}";
    /**
     * This is the very list the transfer singleton appends to on every send, so it shows each
     * payload in send order.
     */
    private final List<Map.Entry<String, Map<?, ?>>> sent = ITOMEEDataTransfer.getInstance().sent;

    static {
        // This must run before the first audit insert, because EEAPIAuditUtil reads
        // ee.audit.db.url only once, when it opens its cached connection.
        System.setProperty("ee.audit.db.url", DB);
    }

    @BeforeEach
    void clearSent() {
        sent.clear();
    }

    /** Calls the servlet with name, value pairs of parameters and returns the reply. */
    private static String call(String uri, String... params) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
        // Arguments come as name, value pairs; an odd count fails with an index error at the last
        // name.
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        // service is called rather than processRequest so that the servlet puts the user admin on
        // this thread, and that user is what the master audit records.
        new ITOMEEAPIServlet().service(request, response);
        return response.getContentAsString();
    }

    /** The probe, the value of the parameter and the eeProbeID of the index-th payload sent. */
    private String sentTo(int index, String parameter) {
        Map<?, ?> payload = sent.get(index).getValue();
        // A payload sent to chennai with entity router-chn and eeProbeID 1 gives "chennai
        // router-chn 1".
        return sent.get(index).getKey() + " " + payload.get(parameter) + " " + payload.get("eeProbeID");
    }

    @Test
    void routingChoosesTheFlowByItsCodeAndRefusesTheRest() throws Exception {
        assertTrue(call(ALARM, "eeRequestFlow", "100", "moduleType", "alarm", "moduleIdentifier", "entity", "entity", "router-chn")
                .contains("initiated in the probes"));
        assertEquals(List.of("chennai router-chn 1"), List.of(sentTo(0, "entity")));
        sent.clear();
        String refused = "{\"error\":{\"code\":400,\"message\":\"The request flow is not allowed for this request.\"}}";
        // Code 010 is refused for this URI, and so is code 100 once moduleIdentifier is left out.
        // Both get the same 400 body and send nothing.
        assertEquals(refused, call(ALARM, "eeRequestFlow", "010", "moduleType", "alarm", "moduleIdentifier", "entity", "entity", "router-chn"));
        assertEquals(refused, call(ALARM, "eeRequestFlow", "100", "moduleType", "alarm", "entity", "router-chn"));
        assertTrue(sent.isEmpty());
    }

    @Test
    void centralThenProbeSendsOnlyWhenCentralSucceeds() throws Exception {
        String uri = "/api/json/device/updateDeviceDetails";
        // Each value reaches its own probe, in the order the values were given, with eeProbeID 1
        // and then 2.
        assertEquals(ACK, call(uri, "eeRequestFlow", "010", "moduleType", "device", "moduleIdentifier", "deviceName", "deviceName", "router-chn,switch-aus"));
        assertEquals(List.of("chennai router-chn 1", "austin switch-aus 2"), List.of(sentTo(0, "deviceName"), sentTo(1, "deviceName")));
        sent.clear();
        // When a value cannot be resolved, the reply is a 500 error and no probe gets anything, so
        // the probe step runs only after the central step succeeds.
        assertTrue(call(uri, "eeRequestFlow", "010", "moduleType", "device", "moduleIdentifier", "deviceName", "deviceName", "router-chn,nowhere")
                .startsWith("{\"error\":{\"code\":500,"));
        assertTrue(sent.isEmpty());
    }

    @Test
    void multiProbeNoPersistSkipsDownProbesAndAnswersPerTargetCount() throws Exception {
        assertEquals("{\"result\":{\"message\":\"The operation has been initiated in 2 of 3 targets. The others are down or could not be reached.\"}}",
                call(ALARM, "eeRequestFlow", "100", "moduleType", "alarm", "moduleIdentifier", "entity", "entity", "router-chn,central-db,server-ber,router-chn"));
        assertEquals(List.of("chennai router-chn 1"), List.of(sentTo(0, "entity")));
        assertEquals("{\"result\":{\"message\":\"Alarms processed in the central server for central-db\"}}",
                call(ALARM, "eeRequestFlow", "100", "moduleType", "alarm", "moduleIdentifier", "entity", "entity", "central-db"));
        assertEquals("{\"error\":{\"message\":\"No alarm found for nowhere.\"}}",
                call(ALARM, "eeRequestFlow", "100", "moduleType", "alarm", "moduleIdentifier", "entity", "entity", "nowhere"));
        assertEquals("{\"result\":{\"message\":\"The operation has been initiated in 0 of 1 targets. The others are down or could not be reached.\"}}",
                call(ALARM, "eeRequestFlow", "100", "moduleType", "alarm", "moduleIdentifier", "entity", "entity", "server-ber"));
        // This covers all four calls: the central-only, unknown-only and server-ber-only requests
        // sent nothing.
        assertEquals(1, sent.size());
    }

    @Test
    void multiProbeWithPersistAuditsEachProbe() throws Exception {
        try (Connection db = DriverManager.getConnection(DB)) {
            assertEquals(ACK, call(ALARM, "eeRequestFlow", "001", "moduleType", "alarm", "moduleIdentifier", "entity", "entity", "router-chn,switch-aus,central-db"));
            ResultSet master = db.createStatement().executeQuery("SELECT AUDIT_ID, MODULE_TYPE, REQUEST_URI, USER_NAME, PROBE_COUNT FROM EE_API_MASTER_AUDIT ORDER BY AUDIT_ID DESC");
            // The newest master row belongs to this call, since earlier tests may have added rows
            // to the shared database.
            master.next();
            // PROBE_COUNT counts all three targets, central-db included, while only the two probe
            // targets get detail rows.
            assertEquals("alarm " + ALARM + " admin 3", master.getString(2) + " " + master.getString(3) + " " + master.getString(4) + " " + master.getInt(5));
            PreparedStatement detailQuery = db.prepareStatement("SELECT DETAIL_AUDIT_ID, PROBE_NAME, STATUS FROM EE_API_DETAIL_AUDIT WHERE AUDIT_ID = ? ORDER BY 1");
            detailQuery.setLong(1, master.getLong(1));
            ResultSet details = detailQuery.executeQuery();
            List<String> audited = new ArrayList<>();
            while (details.next()) {
                audited.add(details.getLong(1) + " " + details.getString(2) + " " + details.getString(3));
            }
            List<String> payloads = new ArrayList<>();
            for (Map.Entry<String, Map<?, ?>> entry : sent) {
                // Each detail row's id must equal the regReqID of the payload sent to that probe,
                // with status IN_PROGRESS, and sends must follow detail-id order. Persisted
                // payloads carry no eeProbeID, unlike those of the other flows.
                payloads.add(entry.getValue().get("regReqID") + " " + entry.getKey() + " IN_PROGRESS");
                assertNull(entry.getValue().get("eeProbeID"));
            }
            assertEquals(payloads, audited);
            assertEquals(2, audited.size());

            sent.clear();
            assertEquals(ACK, call("/api/json/credential/associateCredential", "eeRequestFlow", "001", "moduleType", "AssociateCredentials",
                    "moduleIdentifier", "deviceName", "deviceName", "router-chn,switch-aus", "selectedKey", "snmp-public"));
            // With selectedKey set, four payloads go out, and the first two hold only the
            // credential, sent to chennai and then austin.
            assertEquals(List.of("chennai {credential=snmp-public}", "austin {credential=snmp-public}"),
                    List.of(sent.get(0).getKey() + " " + sent.get(0).getValue(), sent.get(1).getKey() + " " + sent.get(1).getValue()));
            assertEquals(4, sent.size());

            ResultSet before = db.createStatement().executeQuery("SELECT COUNT(*) FROM EE_API_MASTER_AUDIT");
            before.next();
            // A request with no known target fails before any master audit row is written, so the
            // row count stays the same.
            assertTrue(call(ALARM, "eeRequestFlow", "001", "moduleType", "alarm", "moduleIdentifier", "entity", "entity", "nowhere").startsWith("{\"error\""));
            ResultSet after = db.createStatement().executeQuery("SELECT COUNT(*) FROM EE_API_MASTER_AUDIT");
            after.next();
            assertEquals(before.getInt(1), after.getInt(1));
        }
    }
}
