/*
 * Checks model parsing and arithmetic on the plain JVM with no screens: the payment result status,
 * order totals with freight, coupon and beans, coupon discounts, the bean allowance and spec
 * selection. Inner model classes are built through an outer instance, as in order.new Coupon().
 */
package cn.lorlavik.tekismmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cn.lorlavik.tekismmall.common.AlipayResult;
import cn.lorlavik.tekismmall.model.ProductDetailModel;
import cn.lorlavik.tekismmall.order.OrderCreateModel;

public class ModelRulesTest {

    @Test
    public void alipayResultReadsTheStatusWhereverItStands() {
        // The status is whatever stands inside resultStatus={...}, wherever the key appears; empty
        // braces give an empty string, while a missing key or a null input gives null.
        assertEquals("9000", new AlipayResult("resultStatus={9000};memo={};result={partner=\"2088\"&success=\"true\"}").getStatus());
        assertEquals("6001", new AlipayResult("resultStatus={6001};memo={用户中途取消};result={}").getStatus());
        assertEquals("4000", new AlipayResult("memo={系统繁忙};result={};resultStatus={4000}").getStatus());
        assertEquals("", new AlipayResult("resultStatus={};memo={}").getStatus());
        assertNull(new AlipayResult("memo={};result={}").getStatus());
        assertNull(new AlipayResult(null).getStatus());
    }

    @Test
    public void orderTotalAddsFreightAndTakesOffTheChosenCouponAndBeans() {
        OrderCreateModel order = order(1999.0, 2, 89.0, 1);
        // The raw total sums price times quantity: 1999×2 + 89×1 = 4087.
        assertEquals(4087.0, order.getRawTotalPrice(), 1e-9);
        order.setFreight(10);
        order.setCouponPrice(100);
        // No coupon is chosen yet, so the coupon price of 100 is not taken off: 4087 + 10 freight
        // = 4097.
        assertEquals(4097.0, order.getTotalPrice(), 1e-9);
        order.setOrderCoupon(order.new Coupon());
        order.setBeanPrice(5);
        // With a coupon chosen and 5 of beans: 4097 − 100 − 5 = 3992.
        assertEquals(3992.0, order.getTotalPrice(), 1e-9);
        order.setCouponPrice(5000);
        // A coupon worth more than the order brings the total down to 0, never below it.
        assertEquals(0.0, order.getTotalPrice(), 0);
    }

    @Test
    public void couponTakesARateOffOrItsFixedValueUpToTheTotal() {
        OrderCreateModel.Coupon coupon = new OrderCreateModel().new Coupon();
        coupon.setOperator(2);
        coupon.setValue(0.9);
        // Operator 2 takes a rate off: 1999 × (1 − 0.9) = 199.9. Operator 1 takes its fixed value,
        // 10, but never more than the total, so an 8.5 total gets 8.5 off.
        assertEquals(199.9, coupon.getCouponPrice(1999.0), 1e-6);
        coupon.setOperator(1);
        coupon.setValue(10);
        assertEquals(10.0, coupon.getCouponPrice(1999.0), 0);
        assertEquals(8.5, coupon.getCouponPrice(8.5), 0);
    }

    @Test
    public void beansAreCappedByTheOrderShareAndByTheBeansOwned() {
        OrderCreateModel.OrderBean bean = new OrderCreateModel().new OrderBean();
        bean.setChargeRate(0.01);
        bean.setOrderRate(0.1);
        bean.setTotal(2000);
        // The allowance is price × orderRate ÷ chargeRate: 199 × 0.1 ÷ 0.01 = 1990, 89.6 gives 896
        // and 0.7 gives 7, while 4087 would give 40870 and is capped at the 2000 owned.
        assertEquals(1990, bean.getAvailable(199.0));
        assertEquals(896, bean.getAvailable(89.6));
        assertEquals(7, bean.getAvailable(0.7));
        assertEquals(2000, bean.getAvailable(4087.0));
        assertEquals(0, bean.getAvailable(0));
    }

    @Test
    public void specSelectionKeepsOneValuePerSpecificationInItsOrder() {
        ProductDetailModel product = new ProductDetailModel();
        ProductDetailModel.SpecificationValue black = value(product, 101, "黑色", 1);
        product.addSelectSpecValue(black);
        product.addSelectSpecValue(value(product, 201, "64G", 2));
        assertEquals("黑色 64G", product.getMySpecValue());

        // A value of an already chosen spec replaces the earlier one in its place, so white takes
        // black's spot ahead of 64G.
        product.addSelectSpecValue(value(product, 102, "白色", 1));
        assertEquals("白色 64G", product.getMySpecValue());
        assertEquals(2, product.getSelected().size());
        assertFalse(product.isSelected(black));
        // A fresh value with the same id and spec counts as selected, so selection compares
        // values, not object identity.
        assertTrue(product.isSelected(value(product, 102, "白色", 1)));
        assertEquals("", new ProductDetailModel().getMySpecValue());
    }

    private static OrderCreateModel order(double price1, int quantity1, double price2, int quantity2) {
        OrderCreateModel order = new OrderCreateModel();
        double[][] lines = {{price1, quantity1}, {price2, quantity2}};
        for (double[] line : lines) {
            OrderCreateModel.OrderCreateItem item = order.new OrderCreateItem();
            item.setPrice(line[0]);
            // Quantities travel in the double array and are cast back to int.
            item.setQuantity((int) line[1]);
            order.getItems().add(item);
        }
        return order;
    }

    private static ProductDetailModel.SpecificationValue value(ProductDetailModel product, long id, String text, long spec) {
        ProductDetailModel.SpecificationValue value = product.new SpecificationValue(id, text);
        value.setSpec(spec);
        return value;
    }
}
