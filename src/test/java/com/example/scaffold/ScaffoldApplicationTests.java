/*
 * End-to-end MockMvc tests that run against the full application context. They check the root
 * greeting, the bean listing and bean detail endpoints, the injection-type table and per-session
 * counting. They also read and reset the performance statistics. The aspect bean is injected so a
 * test can clear the shared counters before it measures anything.
 */
package com.example.scaffold;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.hasKey;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.example.scaffold.aop.PerformanceAspect;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class ScaffoldApplicationTests {

	private static final String BASE = "/api/learning/ioc";

	@Autowired
	private MockMvc mockMvc;

	@Autowired
	private PerformanceAspect performanceAspect;

	@Test
	void rootAnswers() throws Exception {
		mockMvc.perform(get("/")).andExpect(content().string("Spring Boot Scaffold is running!"));
	}

	@Test
	void beansListsTheApplicationBeans() throws Exception {
		mockMvc.perform(get(BASE + "/beans"))
			.andExpect(jsonPath("$.userBeans", hasItems("rootController", "iocLearningController",
					"learningBean")));
	}

	@Test
	void beanDetailAndUnknownBean() throws Exception {
		mockMvc.perform(get(BASE + "/beans/rootController"))
			.andExpect(jsonPath("$.name").value("rootController"))
			.andExpect(jsonPath("$.type", startsWith("com.example.scaffold.controller.RootController")))
			.andExpect(jsonPath("$.scope").value("singleton"));
		// Uses the scoped-target bean name with a session attached, because a session-scoped
		// target can only be resolved while an HTTP session is active.
		mockMvc.perform(get(BASE + "/beans/scopedTarget.learningBean").session(new MockHttpSession()))
			.andExpect(jsonPath("$.scope").value("session"));
		mockMvc.perform(get(BASE + "/beans/nope")).andExpect(jsonPath("$.error").value("Bean not found: nope"));
	}

	@Test
	void injectionTypes() throws Exception {
		mockMvc.perform(get(BASE + "/injection-types"))
			.andExpect(jsonPath("$.构造器注入").value("推荐！明确依赖，不可变，易于测试"));
	}

	@Test
	void sessionBeanCountsPerSession() throws Exception {
		MockHttpSession session = new MockHttpSession();
		// The count rises from 1 to 2 within one session, and a fresh session starts again at 1,
		// which shows one bean instance per session.
		mockMvc.perform(get(BASE + "/scopes").session(session))
			.andExpect(jsonPath("$.demo", containsString("访问次数: 1,")));
		mockMvc.perform(get(BASE + "/scopes").session(session))
			.andExpect(jsonPath("$.demo", containsString("访问次数: 2,")));
		mockMvc.perform(get(BASE + "/scopes").session(new MockHttpSession()))
			.andExpect(jsonPath("$.demo", containsString("访问次数: 1,")));
	}

	@Test
	void performanceCountsControllerCalls() throws Exception {
		// The aspect is a context-wide singleton, so calls from other tests would otherwise
		// inflate the count.
		performanceAspect.resetStats();
		mockMvc.perform(get("/"));
		// Only the get("/") above has reached RootController.root since the reset, so the count is
		// exactly 1.
		mockMvc.perform(get(BASE + "/performance"))
			.andExpect(jsonPath("$['RootController.root'].count").value(1))
			.andExpect(jsonPath("$['RootController.root'].errors").value(0));
	}

	@Test
	void resetClearsStats() throws Exception {
		// Creates an entry first, so the absence check below shows that reset removed something.
		mockMvc.perform(get("/"));
		mockMvc.perform(post(BASE + "/performance/reset"))
			.andExpect(jsonPath("$.status").value("ok"))
			.andExpect(jsonPath("$.message").value("性能统计已重置"));
		// The reset and read requests are recorded under their own keys, so only this key's
		// absence is asserted.
		mockMvc.perform(get(BASE + "/performance")).andExpect(jsonPath("$", not(hasKey("RootController.root"))));
	}

}
