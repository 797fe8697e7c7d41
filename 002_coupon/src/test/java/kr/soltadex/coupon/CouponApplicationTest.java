/*
 * Smoke-checks the running application. GET /health/check must answer status SUCCESS with a fixed
 * message. The generated API description at /v2/api-docs must hold POST entries for three coupon
 * paths and a GET entry for the health check, and the Swagger UI page must load as well.
 */
package kr.soltadex.coupon;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.Test;

public class CouponApplicationTest extends ServiceTest {

    @Test
    public void healthCheckAnswers() throws Exception {
        mvc.perform(get("/health/check")).andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value("SUCCESS"))
                .andExpect(jsonPath("$.msg").value("health check ok!"));
    }

    @Test
    public void swaggerDocumentsEveryController() throws Exception {
        mvc.perform(get("/v2/api-docs")).andExpect(status().isOk())
                .andExpect(jsonPath("$.paths['/coupon/sendCoupon'].post").exists())
                .andExpect(jsonPath("$.paths['/coupon/addCouponType'].post").exists())
                .andExpect(jsonPath("$.paths['/coupon/couponPointList'].post").exists())
                .andExpect(jsonPath("$.paths['/health/check'].get").exists());
        mvc.perform(get("/swagger-ui.html")).andExpect(status().isOk());
    }
}
