package kr.soltadex.stubs;

import javax.servlet.http.HttpSession;

import com.alibaba.fastjson.JSONObject;
import kr.soltadex.business.common.agent.UserAgent;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the larger system's sign-in (not here): POST /signIn with {"data":{"user_id"}} signs that stored
 * def_user in, putting its user_id and corp_code into the HTTP session, where /coupon/openCardSendCoupon reads them.
 */
@RestController
public class SignInController {
    @Autowired
    UserAgent userAgent;

    @RequestMapping(value = "/signIn", method = RequestMethod.POST)
    public DataResponse signIn(@RequestBody DataRequest dataRequest, HttpSession session) {
        JSONObject user = userAgent.getData(dataRequest.getData(), "/user/info").getJSONObject("user");
        if (user == null) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("no such user");
        }
        session.setAttribute("user_id", user.getString("_id"));
        session.setAttribute("corp_code", user.getString("corp_code"));
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0");
    }
}
