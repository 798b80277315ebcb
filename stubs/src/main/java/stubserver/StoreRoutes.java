// Replacement for the app's REST server (not reachable): the shop (CommerceApiProxy calls under api/v2/store/).
// The catalog is read from stubs/data/store.json; carts, addresses, payments and orders are stored.
package stubserver;

import static stubserver.CommunityRoutes.iso;
import static stubserver.CommunityRoutes.w;
import static stubserver.ReplacementServer.fail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class StoreRoutes
{
    private static final String S = "/api/v2/store/";

    static void register(final ReplacementServer aServer)
    {
        final Store vStore = aServer.store;
        final String vBase = KidfolioRoutes.baseUrl(aServer);

        // catalog
        aServer.route("GET", S + "home_data\\.json", r -> {
            JSONArray vFeatured = new JSONArray();
            for (JSONObject f : list(vStore.data("store"), "featured_items"))
                vFeatured.put(w("featured_item", new JSONObject(f.toString()).put("item_photo_url", vBase + f.getString("item_photo_url"))));
            return w("store_home_data", roots(vStore, vBase).put("featured_items", vFeatured));
        });
        aServer.route("GET", S + "catalogs/load\\.json", r -> w("catalog", roots(vStore, vBase)));
        aServer.route("GET", S + "product_categories/([^/]+)\\.json", r -> {
            JSONObject vData = vStore.data("store");
            JSONObject c = byId(vData, "categories", r.group(1));
            return c == null ? fail("No such category") : w("product_category", category(vData, c, vBase));
        });
        aServer.route("GET", S + "product_categories/([^/]+)/products\\.json", r -> {
            JSONObject vData = vStore.data("store");
            JSONArray vProducts = new JSONArray();
            for (JSONObject p : list(vData, "products"))
                if (r.group(1).equals(p.optString("category_id")))
                    vProducts.put(w("product", product(p, vBase)));
            return w("products_response", new JSONObject().put("products", vProducts));
        });
        aServer.route("GET", S + "products/search\\.json", r -> {
            String vPhrase = String.valueOf(r.param("phrase")).trim().toLowerCase();
            List<JSONObject> vFound = new ArrayList<JSONObject>();
            for (JSONObject p : list(vStore.data("store"), "products"))
                if ((p.getString("name") + " " + p.optString("description")).toLowerCase().contains(vPhrase))
                    vFound.add(p);
            int vPage = Math.max(1, KidfolioRoutes.intParam(r, "page", 1)), vSize = 10;
            JSONArray vProducts = new JSONArray();
            for (int i = (vPage - 1) * vSize; i < Math.min(vFound.size(), vPage * vSize); i++)
                vProducts.put(w("product", product(vFound.get(i), vBase)));
            return w("products_search_response", new JSONObject().put("num_pages", Math.max(1, (vFound.size() + vSize - 1) / vSize)).put("products", vProducts));
        });
        aServer.route("GET", S + "products/([^/]+)\\.json", r -> {
            JSONObject p = byId(vStore.data("store"), "products", r.group(1));
            return p == null ? fail("No such product") : w("product", product(p, vBase));
        });

        // cart
        aServer.route("GET", S + "orders/get_or_create_cart\\.json", r -> {
            JSONObject vUser = r.user();
            Object vUserId = vUser == null ? JSONObject.NULL : vUser.get("id");
            JSONObject vCart = null;
            if (r.param("cart_id") != null)
            {
                JSONObject o = find(vStore, r.param("cart_id"));
                if (o != null && "cart".equals(o.getString("status")) && (o.isNull("user_id") || o.get("user_id").toString().equals(vUserId.toString())))
                    vCart = o;
            }
            if (vCart == null && vUser != null)
                for (JSONObject o : vStore.table("orders"))
                    if ("cart".equals(o.getString("status")) && vUserId.toString().equals(o.opt("user_id") + ""))
                        vCart = o;
            // a device's open cart without an owner (the app may ask twice at once before it knows the cart's id)
            if (vCart == null && r.param("hardware_id") != null)
                for (JSONObject o : vStore.table("orders"))
                    if ("cart".equals(o.getString("status")) && o.isNull("user_id") && r.param("hardware_id").equals(o.optString("hardware_id")))
                        vCart = o;
            if (vCart == null)
            {
                vCart = new JSONObject().put("id", String.valueOf(vStore.nextId())).put("status", "cart").put("user_id", vUserId).put("hardware_id", r.param("hardware_id"))
                        .put("line_items", new JSONArray()).put("shipping_method_ids", new JSONArray());
                vStore.table("orders").add(vCart);
            }
            else if (vCart.isNull("user_id"))
                vCart.put("user_id", vUserId);
            return order(vStore, vCart, vBase, null);
        });
        aServer.route("PUT", S + "orders/([^/]+)\\.json", r -> {
            JSONObject o = cart(vStore, r);
            if (o == null)
                return fail("This cart is no longer open.");
            String vAction = String.valueOf(r.param("cart_action"));
            JSONArray vLines = o.getJSONArray("line_items");
            JSONObject vFirst = null;
            if (vAction.equals("add"))
            {
                JSONObject p = byId(vStore.data("store"), "products", r.param("product_id"));
                if (p == null)
                    return fail("No such product");
                JSONObject vValues = new JSONObject();
                boolean vHasPhoto = false;
                for (JSONObject a : list(p, "product_attributes"))
                {
                    String v = r.param("product_attribute_" + a.getString("id"));
                    vHasPhoto |= a.getInt("field_type") == 1;
                    if (v != null)
                        vValues.put(a.getString("id"), v);
                }
                int vQty = Math.max(1, KidfolioRoutes.intParam(r, "quantity", 1));
                for (int i = 0; i < vLines.length() && !vHasPhoto; i++)
                {
                    JSONObject l = vLines.getJSONObject(i);
                    if (l.getString("product_id").equals(p.getString("id")) && l.getJSONObject("values").toString().equals(vValues.toString()))
                        vFirst = l.put("quantity", l.getInt("quantity") + vQty);
                }
                if (vFirst == null)
                {
                    vFirst = new JSONObject().put("id", String.valueOf(vStore.nextId())).put("product_id", p.getString("id"))
                            .put("quantity", vQty).put("values", vValues).put("photos", new JSONObject());
                    vLines.put(vFirst);
                }
            }
            else if (vAction.equals("update") || vAction.equals("remove") || vAction.equals("update_line_item_attribute"))
            {
                JSONArray vKept = new JSONArray();
                for (int i = 0; i < vLines.length(); i++)
                {
                    JSONObject l = vLines.getJSONObject(i);
                    if (l.getString("id").equals(r.param("line_item_id")))
                    {
                        vFirst = l;
                        int vQty = KidfolioRoutes.intParam(r, "quantity", 0);
                        if (vAction.equals("remove") || (vAction.equals("update") && vQty <= 0))
                            continue;
                        if (vAction.equals("update"))
                            l.put("quantity", vQty);
                        else
                            for (JSONObject a : list(byId(vStore.data("store"), "products", l.getString("product_id")), "product_attributes"))
                            {
                                byte[] vPhoto = r.file("product_attribute_" + a.getString("id") + "[photo]");
                                if (vPhoto != null)
                                    l.getJSONObject("photos").put(a.getString("id"), aServer.saveUpload(vPhoto));
                            }
                    }
                    vKept.put(l);
                }
                if (vFirst == null)
                    return fail("No such item in the cart");
                o.put("line_items", vKept);
            }
            else if (vAction.equals("select_shipping_methods"))
            {
                JSONObject vBody = r.body();
                JSONArray vIds = vBody == null ? null : vBody.optJSONObject("order").optJSONArray("shipping_method_ids");
                if (vIds == null)
                    return fail("No shipping methods chosen");
                o.put("shipping_method_ids", vIds);
            }
            else if (vAction.equals("add_payment_method"))
            {
                String vToken = r.param("stripe_token");
                if (vToken == null || vToken.trim().isEmpty() || vToken.equals("null"))
                    return fail("Your card could not be verified. Please check the card details.");
                o.put("payment", new JSONObject().put("id", String.valueOf(vStore.nextId())).put("state", "paid")
                        .put("cardholder_name", r.param("cardholder_name")).put("card_type", "Card").put("last4", "****").put("zip_code", r.param("zip_code"))
                        .put("is_default", "true".equals(r.param("is_default"))));
            }
            else
                return fail("Unknown cart action");
            return order(vStore, o, vBase, vFirst);
        });
        aServer.route("PUT", S + "orders/([^/]+)/apply_promotion\\.json", r -> {
            JSONObject o = cart(vStore, r);
            if (o == null)
                return fail("This cart is no longer open.");
            String vCode = String.valueOf(r.param("promotion_code")).trim();
            for (JSONObject p : list(vStore.data("store"), "promotions"))
                if (p.getString("code").equalsIgnoreCase(vCode))
                {
                    o.put("promotion", p);
                    return order(vStore, o, vBase, null);
                }
            return fail("The promo code " + vCode + " is not valid.");
        });
        aServer.route("PUT", S + "orders/([^/]+)/goto_checkout_step\\.json", r -> {
            JSONObject o = find(vStore, r.group(1));
            if (o == null || !owns(r, o))
                return fail("No such order");
            String vStep = String.valueOf(r.param("checkout_step"));
            if (vStep.equals("address") && !o.has("ship_address_id") && r.user() != null)
                for (JSONObject a : vStore.table("addresses"))
                    if (a.optBoolean("default") && a.opt("user_id").toString().equals(r.user().get("id").toString()))
                        o.put("ship_address_id", a.getString("id"));
            if (vStep.equals("confirmed") && "cart".equals(o.getString("status")))
            {
                if (r.user() == null)
                    return fail("Please sign in to place your order.");
                if (o.getJSONArray("line_items").length() == 0)
                    return fail("Your cart is empty.");
                if (!o.has("ship_address_id"))
                    return fail("Please enter a shipping address.");
                if (!o.has("payment"))
                    return fail("Please add a payment method.");
                JSONObject vTotals = totals(vStore, o);
                o.put("user_id", r.user().get("id")).put("status", "open").put("submitted_at", iso(new Date(System.currentTimeMillis())))
                        .put("submitted_ms", System.currentTimeMillis()).put("placed_totals", vTotals);
            }
            return order(vStore, o, vBase, null);
        });

        // addresses
        aServer.route("POST", S + "addresses\\.json", r -> {
            JSONObject o = cart(vStore, r.param("order_id"), r);
            if (o == null)
                return fail("This cart is no longer open.");
            JSONObject a = address(r).put("id", String.valueOf(vStore.nextId())).put("user_id", r.user() == null ? JSONObject.NULL : r.user().get("id"));
            vStore.table("addresses").add(a);
            o.put("ship_address_id", a.getString("id"));
            return order(vStore, o, vBase, null);
        });
        aServer.route("PUT", S + "addresses/([^/]+)\\.json", r -> {
            JSONObject a = byId(vStore.table("addresses"), r.group(1));
            if (a == null)
                return fail("No such address");
            JSONObject vNew = address(r);
            for (java.util.Iterator<String> i = vNew.keys(); i.hasNext();)
            {
                String k = i.next();
                a.put(k, vNew.get(k));
            }
            JSONObject vOrder = null;
            for (JSONObject o : vStore.table("orders"))
                if (a.getString("id").equals(o.optString("ship_address_id")) && owns(r, o))
                    vOrder = o;
            return vOrder == null ? fail("No order uses this address") : order(vStore, vOrder, vBase, null);
        });

        // my orders
        aServer.route("GET", S + "orders\\.json", r -> {
            if (r.user() == null)
                return fail("Please sign in to see your orders.");
            String vFilter = r.param("order_status");
            JSONArray vOut = new JSONArray();
            for (JSONObject o : vStore.table("orders"))
                if (!"cart".equals(o.getString("status")) && owns(r, o))
                {
                    ship(vStore, o, vBase);
                    if (vFilter == null || vFilter.equals(o.getString("status")))
                        vOut.put(order(vStore, o, vBase, null));
                }
            return vOut;
        });
        aServer.route("GET", S + "orders/([^/]+)\\.json", r -> {
            JSONObject o = find(vStore, r.group(1));
            if (o == null || !owns(r, o))
                return fail("No such order");
            ship(vStore, o, vBase);
            return order(vStore, o, vBase, null);
        });
        aServer.route("GET", S + "vendor_shipments/([^/]+)/tracking", r -> {
            for (JSONObject o : vStore.table("orders"))
                for (JSONObject s : list(o, "shipments"))
                    if (s.getString("id").equals(r.group(1)))
                        return new JSONObject().put("order_number", "R" + o.getString("id")).put("carrier_name", s.getString("carrier_name"))
                                .put("status", "in transit").put("shipped_at", s.getString("shipped_at")).put("destination", s.getString("destination"))
                                .put("estimated_delivery_end_at", s.getString("estimated_delivery_end_at"));
            return fail("No such shipment");
        });
    }

    // ---- helpers

    static List<JSONObject> list(JSONObject aObject, String aKey) throws Exception
    {
        List<JSONObject> vList = new ArrayList<JSONObject>();
        JSONArray a = aObject == null ? null : aObject.optJSONArray(aKey);
        for (int i = 0; a != null && i < a.length(); i++)
            vList.add(a.getJSONObject(i));
        return vList;
    }


    private static JSONObject byId(JSONObject aData, String aKey, String aId) throws Exception
    {
        return byId(list(aData, aKey), aId);
    }

    private static JSONObject byId(List<JSONObject> aList, String aId)
    {
        for (JSONObject o : aList)
            if (o.optString("id").equals(aId))
                return o;
        return null;
    }

    private static JSONObject find(Store aStore, String aId)
    {
        return byId(aStore.table("orders"), aId);
    }

    /** An order may be seen by its owner, or by anyone while it is an unclaimed cart. */
    private static boolean owns(Req aReq, JSONObject aOrder) throws Exception
    {
        JSONObject vUser = aReq.user();
        return aOrder.isNull("user_id") || (vUser != null && vUser.get("id").toString().equals(aOrder.get("user_id").toString()));
    }

    private static JSONObject cart(Store aStore, Req aReq) throws Exception
    {
        return cart(aStore, aReq.group(1), aReq);
    }

    private static JSONObject cart(Store aStore, String aId, Req aReq) throws Exception
    {
        JSONObject o = find(aStore, aId);
        return o != null && "cart".equals(o.getString("status")) && owns(aReq, o) ? o : null;
    }

    private static JSONObject address(Req aReq) throws Exception
    {
        JSONObject vBody = aReq.body();
        JSONObject a = vBody == null ? new JSONObject() : vBody.optJSONObject("address") != null ? vBody.getJSONObject("address") : vBody;
        JSONObject vOut = new JSONObject();
        for (String k : new String[] { "first_name", "last_name", "address1", "address2", "city", "state_name", "postal_code", "phone" })
            vOut.put(k, a.optString(k, ""));
        return vOut.put("default", a.optBoolean("default"));
    }

    /** {"product_categories":[the root categories, with their children]}. */
    private static JSONObject roots(Store aStore, String aBase) throws Exception
    {
        JSONArray vCats = new JSONArray();
        for (JSONObject c : list(aStore.data("store"), "categories"))
            if (!c.has("parent_id"))
                vCats.put(w("product_category", category(aStore.data("store"), c, aBase)));
        return new JSONObject().put("product_categories", vCats);
    }

    private static JSONObject category(JSONObject aData, JSONObject aCategory, String aBase) throws Exception
    {
        JSONArray vChildren = new JSONArray();
        for (JSONObject c : list(aData, "categories"))
            if (aCategory.getString("id").equals(c.optString("parent_id")))
                vChildren.put(w("product_category", category(aData, c, aBase)));
        return new JSONObject().put("id", aCategory.getString("id")).put("name", aCategory.getString("name"))
                .put("pod_photo_url", aBase + aCategory.getString("pod_photo_url")).put("children", vChildren);
    }

    private static JSONObject product(JSONObject aProduct, String aBase) throws Exception
    {
        JSONObject p = new JSONObject(aProduct.toString());
        JSONArray vImages = new JSONArray();
        for (int i = 0; i < aProduct.getJSONArray("images").length(); i++)
            vImages.put(aBase + aProduct.getJSONArray("images").getString(i));
        p.put("images", vImages).put("image", vImages.getString(0)).put("thumbnail", vImages.getString(0)).put("new", aProduct.optBoolean("is_new"));
        JSONArray vAttributes = new JSONArray();
        for (JSONObject a : list(aProduct, "product_attributes"))
        {
            JSONObject vAttribute = new JSONObject(a.toString());
            JSONArray vUrls = a.optJSONArray("permitted_photo_urls");
            for (int i = 0; vUrls != null && i < vUrls.length(); i++)
                vAttribute.getJSONArray("permitted_photo_urls").put(i, aBase + vUrls.getString(i));
            vAttributes.put(w("product_attribute", vAttribute));
        }
        p.put("product_attributes", vAttributes).remove("category_id");
        p.remove("vendor_id");
        return p;
    }

    private static double price(JSONObject aProduct)
    {
        return aProduct.optBoolean("on_sale") ? aProduct.optDouble("sale_price") : aProduct.optDouble("price");
    }

    private static double round(double aValue)
    {
        return Math.round(aValue * 100) / 100.0;
    }

    private static JSONObject method(JSONObject aVendor, JSONObject aOrder) throws Exception
    {
        List<JSONObject> vMethods = list(aVendor, "shipping_methods");
        JSONArray vChosen = aOrder.getJSONArray("shipping_method_ids");
        for (JSONObject m : vMethods)
            for (int i = 0; i < vChosen.length(); i++)
                if (m.getString("id").equals(vChosen.getString(i)))
                    return m;
        return vMethods.get(0);
    }

    /** Totals of a cart (frozen once the order is placed). */
    private static JSONObject totals(Store aStore, JSONObject aOrder) throws Exception
    {
        if (aOrder.has("placed_totals"))
            return aOrder.getJSONObject("placed_totals");
        JSONObject vData = aStore.data("store");
        double vItems = 0, vSale = 0, vShip = 0;
        List<String> vVendors = new ArrayList<String>();
        for (JSONObject l : list(aOrder, "line_items"))
        {
            JSONObject p = byId(vData, "products", l.getString("product_id"));
            vItems += price(p) * l.getInt("quantity");
            vSale += (p.optDouble("price") - price(p)) * l.getInt("quantity");
            if (!vVendors.contains(p.getString("vendor_id")))
                vVendors.add(p.getString("vendor_id"));
        }
        for (String v : vVendors)
            vShip += method(byId(vData, "vendors", v), aOrder).getDouble("price");
        JSONObject vPromo = aOrder.optJSONObject("promotion");
        double vDiscount = vPromo == null ? 0 : round(vItems * vPromo.getDouble("percent") / 100);
        double vTax = round((vItems - vDiscount) * vData.getDouble("tax_rate"));
        return new JSONObject().put("item_count", aOrder.getJSONArray("line_items").length()).put("item_total", round(vItems))
                .put("ship_total", round(vShip)).put("tax_total", vTax).put("savings_total", round(vSale + vDiscount))
                .put("total", round(vItems - vDiscount + vShip + vTax));
    }

    /** The stand-in vendors ship a placed order ship_after_seconds after it was placed. */
    private static void ship(Store aStore, JSONObject aOrder, String aBase) throws Exception
    {
        JSONObject vData = aStore.data("store");
        if (!"open".equals(aOrder.getString("status"))
                || System.currentTimeMillis() < aOrder.getLong("submitted_ms") + 1000L * vData.getInt("ship_after_seconds"))
            return;
        JSONObject a = byId(aStore.table("addresses"), aOrder.getString("ship_address_id"));
        JSONArray vShipments = new JSONArray();
        for (JSONObject v : list(vData, "vendors"))
        {
            JSONArray vItems = new JSONArray();
            for (JSONObject l : list(aOrder, "line_items"))
                if (v.getString("id").equals(byId(vData, "products", l.getString("product_id")).getString("vendor_id")))
                    vItems.put(w("fulfillment_item", new JSONObject().put("line_item_id", l.getString("id")).put("quantity", l.getInt("quantity"))));
            if (vItems.length() == 0)
                continue;
            JSONObject m = method(v, aOrder);
            String vId = String.valueOf(aStore.nextId());
            long vNow = System.currentTimeMillis(), vDay = 86400000L;
            vShipments.put(new JSONObject().put("id", vId).put("vendor_id", v.getString("id")).put("status", "shipped").put("marked_as_shipped", true)
                    .put("carrier_name", m.getString("name")).put("shipped_at", iso(new Date(vNow)))
                    .put("estimated_delivery_start_at", iso(new Date(vNow + m.getInt("min_days") * vDay)))
                    .put("estimated_delivery_end_at", iso(new Date(vNow + m.getInt("max_days") * vDay)))
                    .put("destination", a.getString("city") + ", " + a.getString("state_name")).put("trackable", true)
                    .put("tracking_url", aBase + "api/v2/store/vendor_shipments/" + vId + "/tracking").put("fulfillment_items", vItems));
        }
        aOrder.put("shipments", vShipments).put("status", "complete");
    }

    /** The order as Order.fromJSONObject reads it; aFirst (the line just changed) is listed first. */
    private static JSONObject order(Store aStore, JSONObject aOrder, String aBase, JSONObject aFirst) throws Exception
    {
        JSONObject vData = aStore.data("store");
        JSONObject vOut = totals(aStore, aOrder);
        vOut.put("id", aOrder.getString("id")).put("number", "R" + aOrder.getString("id")).put("status", aOrder.getString("status"))
                .put("shipping_method_ids", aOrder.getJSONArray("shipping_method_ids"));
        if (aOrder.has("submitted_at"))
            vOut.put("submitted_at", aOrder.getString("submitted_at"));
        boolean vShipped = aOrder.has("shipments");
        JSONArray vLines = new JSONArray();
        List<JSONObject> vVendors = new ArrayList<JSONObject>();
        List<JSONObject> vAll = list(aOrder, "line_items");
        if (aFirst != null && vAll.remove(aFirst))
            vAll.add(0, aFirst);
        for (JSONObject l : vAll)
        {
            JSONObject p = byId(vData, "products", l.getString("product_id"));
            JSONObject v = byId(vData, "vendors", p.getString("vendor_id"));
            if (!vVendors.contains(v))
                vVendors.add(v);
            JSONArray vAttributes = new JSONArray();
            for (JSONObject a : list(p, "product_attributes"))
            {
                String vValue = l.getJSONObject("values").optString(a.getString("id"), null);
                if (a.getInt("field_type") == 1)
                    vValue = l.getJSONObject("photos").has(a.getString("id")) ? l.getJSONObject("photos").getString(a.getString("id")) : null;
                if (vValue != null)
                    vAttributes.put(w("line_item_attribute", new JSONObject().put("id", l.getString("id") + "-" + a.getString("id"))
                            .put("product_attribute_id", a.getString("id")).put("field_type", a.getInt("field_type"))
                            .put("name", a.getString("name")).put("string_value", vValue)));
            }
            vLines.put(w("line_item", new JSONObject().put("id", l.getString("id")).put("quantity", l.getInt("quantity"))
                    .put("quantity_unfulfilled", vShipped ? 0 : l.getInt("quantity")).put("price", price(p))
                    .put("product", w("product", product(p, aBase))).put("line_item_attributes", vAttributes)));
        }
        vOut.put("line_items", vLines);
        JSONArray vVendorsOut = new JSONArray(), vStatuses = new JSONArray();
        for (JSONObject v : vVendors)
        {
            JSONObject vChosen = method(v, aOrder);
            JSONArray vMethods = new JSONArray(), vIds = new JSONArray(), vShipments = new JSONArray();
            long vNow = aOrder.optLong("submitted_ms", System.currentTimeMillis()), vDay = 86400000L;
            for (JSONObject m : list(v, "shipping_methods"))
                vMethods.put(w("shipping_method", new JSONObject().put("id", m.getString("id")).put("name", m.getString("name"))
                        .put("delivery_timeframe", m.getString("delivery_timeframe")).put("selected", m == vChosen)
                        .put("estimated_delivery_start_at", iso(new Date(vNow + m.getInt("min_days") * vDay)))
                        .put("estimated_delivery_end_at", iso(new Date(vNow + m.getInt("max_days") * vDay)))));
            for (JSONObject l : vAll)
                if (v.getString("id").equals(byId(vData, "products", l.getString("product_id")).getString("vendor_id")))
                    vIds.put(l.getString("id"));
            for (JSONObject s : list(aOrder, "shipments"))
                if (v.getString("id").equals(s.getString("vendor_id")))
                    vShipments.put(w("vendor_shipment", s));
            vVendorsOut.put(w("vendor", new JSONObject().put("id", v.getString("id")).put("name", v.getString("name"))
                    .put("shipping_methods", vMethods).put("line_item_ids", vIds)));
            vStatuses.put(w("vendor_order_status", new JSONObject().put("id", aOrder.getString("id") + "-" + v.getString("id"))
                    .put("vendor_id", v.getString("id")).put("status", vShipments.length() > 0 ? "shipped" : "processing")
                    .put("vendor_shipments", vShipments)));
        }
        vOut.put("vendors", vVendorsOut).put("vendor_order_statuses", vStatuses);
        JSONObject a = aOrder.has("ship_address_id") ? byId(aStore.table("addresses"), aOrder.getString("ship_address_id")) : null;
        if (a != null)
        {
            JSONObject vAddress = new JSONObject(a.toString());
            vAddress.remove("user_id");
            vOut.put("ship_address", w("address", vAddress)).put("recipient", a.getString("first_name") + " " + a.getString("last_name"));
        }
        if (aOrder.has("payment"))
            vOut.put("payment", w("payment", aOrder.getJSONObject("payment")));
        return w("order", vOut);
    }
}
