package kr.soltadex.business.common.agent;

import org.springframework.stereotype.Component;

/** Stand-in for the in-house library's agent of the team service (not here): injected, never called. */
@Component
public class TeamAgent {
}
