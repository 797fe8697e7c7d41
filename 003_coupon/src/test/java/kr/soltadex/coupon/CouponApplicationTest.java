/*
 * Checks that the Swagger description served by the running service lists the POST operations of
 * three coupon endpoints, and that the Swagger UI page loads, using the mvc client from
 * ServiceTest.
 */
package kr.soltadex.coupon;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.Test;

public class CouponApplicationTest extends ServiceTest {

    @Test
    public void swaggerDocumentsEveryController() throws Exception {
        // Each path key holds slashes, so jsonPath reaches it with bracket notation rather than
        // dots.
        mvc.perform(get("/v2/api-docs")).andExpect(status().isOk())
                .andExpect(jsonPath("$.paths['/coupon/refundOrderMCards'].post").exists())
                .andExpect(jsonPath("$.paths['/coupon/saveOrderDiscountV2'].post").exists())
                .andExpect(jsonPath("$.paths['/coupon/addCouponType'].post").exists());
        mvc.perform(get("/swagger-ui.html")).andExpect(status().isOk());
    }
}
