package com.dorsavia.agent.br;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.dorsavia.agent.br.spi.BugReportProcessImpl;

/**
 * Both directions go through a Config, so the JSON form is exactly that Config's keys.
 */
@JsonDeserialize(as=BugReportProcessImpl.class,using =BugReportProcessDeserializer.class )
@JsonSerialize(using =BugReportProcessSerializer.class)
public interface BugReportProcess extends BugReportProcess0 {}
