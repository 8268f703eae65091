package app.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import testutil.AppTest;

public class SessionStoreTest extends AppTest {
    private AppSession session;

    @Before
    public void setUp() {
        session = AppSession.getInstance(context);
    }

    @Test
    public void configSetsBackgroundAndPinRuleAndForgetsThemWhenAbsent() throws Exception {
        session.saveConfig(new JSONObject("{\"config\":{\"results\":{\"main_page_bgcolor\":\"#112233\","
                + "\"pin_required\":true,\"max_pin_length\":6}}}"));
        assertEquals("#112233", session.getMainPageBgColor());
        assertTrue(session.usePinTrx());
        assertEquals(6, session.getPinLength());
        assertEquals(false, session.getConfigValue("custom_contact_list", true));

        session.saveConfig(new JSONObject());
        assertNull(session.getMainPageBgColor());
        assertEquals(4, session.getPinLength());
    }

    @Test
    public void productsKeepTheirLabelsAndAreFoundById() throws Exception {
        startHome();
        ArrayList<Product> products = session.getProducts();
        assertEquals(backend.data.getJSONArray("products").length(), products.size());
        Product pln = session.getProductByKey("pln");
        assertEquals("PLN", pln.getName());
        assertEquals("Layanan", pln.getProviderLabel());
        assertNull(session.getProductByKey("tidak-ada"));
    }

    @Test
    public void vouchersAreFilteredByRegionWithinTheirProduct() throws Exception {
        JSONArray vouchers = backend.data.getJSONArray("vouchers");
        JSONArray telkomsel = new JSONArray();
        JSONArray others = new JSONArray();
        for (int i = 0; i < vouchers.length(); i++) {
            JSONObject v = vouchers.getJSONObject(i);
            (v.getString("product_id").equals("telkomsel") ? telkomsel : others).put(v);
        }
        // a second region of the same product
        telkomsel.put(new JSONObject(telkomsel.getJSONObject(0).toString()).put("id", 999).put("provider_id", 77)
                .put("description", "regional"));
        session.saveVouchers("telkomsel", telkomsel);
        session.saveVouchers("lain", others);

        LinkedHashMap<String, String> region = new LinkedHashMap<>();
        region.put("77", "Jabodetabek");
        ArrayList filtered = session.filterVouchers("telkomsel", region);
        assertEquals(1, filtered.size());
        assertEquals(999, ((VoucherParser) filtered.get(0)).getId());
        assertEquals(telkomsel.length(), session.filterVouchers("telkomsel", null).size());
        assertEquals(vouchers.length() + 1, session.getVouchers(null).size());
        assertEquals("regional", session.getVoucherDescription("telkomsel", 999));
    }

    @Test
    public void recentNumbersAreMostRecentFirstWithoutDuplicatesAndAtMostTen() {
        session.addRecentNumber("telkomsel", "0811");
        session.addRecentNumber("telkomsel", "0812");
        session.addRecentNumber("telkomsel", "0811");
        session.addRecentNumber("pln", "5500");
        assertEquals(Arrays.asList("0811", "0812"), session.getRecentNumbers("telkomsel"));

        for (int i = 0; i < 12; i++) session.addRecentNumber("telkomsel", "09" + i);
        ArrayList numbers = session.getRecentNumbers("telkomsel");
        assertEquals(10, numbers.size());
        assertEquals("0911", numbers.get(0));
        assertFalse(numbers.contains("0811"));
        assertNull(session.getRecentNumbers("xl"));
    }

    @Test
    public void paymentsRoundTripUntilAMalformedEntry() throws Exception {
        session.savePayments(new JSONArray("[{\"id\":\"saldo\",\"name\":\"Saldo\",\"template\":\"\",\"rate\":0,\"round\":0,\"disabled\":false},"
                + "{\"id\":\"bank\",\"name\":\"Bank\",\"template\":\"x\",\"rate\":1,\"round\":100,\"confirm_button\":false,\"disabled\":true},"
                + "{\"id\":\"rusak\",\"name\":\"Tanpa status\",\"template\":\"\",\"rate\":0,\"round\":0}]"));
        ArrayList payments = session.getPaymentMethods();
        assertEquals(2, payments.size());
        assertEquals("saldo", ((PaymentMethod) payments.get(0)).getId());
        assertTrue(((PaymentMethod) payments.get(0)).isEnabled());
        assertFalse(((PaymentMethod) payments.get(1)).isEnabled());
    }
}
