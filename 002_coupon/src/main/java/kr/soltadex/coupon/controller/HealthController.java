/*
 * Answers GET /health/check with a fixed SUCCESS response and code "0" without calling any service
 * or store, so it shows only that the web layer is serving requests.
 */
package kr.soltadex.coupon.controller;

import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/health")
public class HealthController {

    @GetMapping("/check")
    public DataResponse healthCheck () {
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0")
                .setMsg("health check ok!");
    }

}
