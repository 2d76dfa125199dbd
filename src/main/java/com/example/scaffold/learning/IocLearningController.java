/*
 * Serves JSON views of the Spring container and of AOP timing data under one REST path prefix. The
 * bean listing and detail endpoints query the injected ApplicationContext. The scopes endpoint
 * calls a nested session-scoped bean through its class-based proxy, so each HTTP session sees its
 * own instance and counter. The performance endpoints read and reset statistics held by the
 * injected PerformanceAspect.
 */
package com.example.scaffold.learning;

import com.example.scaffold.aop.PerformanceAspect;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * IOC 容器学习控制器
 *
 * 演示 Spring IOC 核心概念:
 * 1. 构造器注入 (RequiredArgsConstructor)
 * 2. 字段注入 (不推荐，但演示用)
 * 3. Bean 生命周期 (@PostConstruct, @PreDestroy)
 * 4. Bean 作用域 (session)
 * 5. 查看容器中的 Bean
 * 6. AOP 性能统计
 */
@RestController
@RequestMapping("/api/learning/ioc")
@RequiredArgsConstructor
public class IocLearningController {

	private final ApplicationContext applicationContext;

	private final PerformanceAspect performanceAspect;

	// --- 查看 Bean ---

	/**
		* 查看容器中所有 Bean
		*/
	@GetMapping("/beans")
	public Map<String, Object> listBeans() {
		String[] beanNames = applicationContext.getBeanDefinitionNames();
		Map<String, Object> result = new LinkedHashMap<>();

		// 按名称筛选应用自身的 Bean
		result.put("total", beanNames.length);
		// Filters by name fragments only, so a bean such as "userService" is kept while beans
		// whose names lack these markers are left out.
		result.put("userBeans", Arrays.stream(beanNames)
			.filter(name -> name.startsWith("user") || name.startsWith("learning")
					|| name.contains("Service") || name.contains("Controller")
					|| name.contains("Mapper"))
			.sorted()
			.toList());
		// The full list is sorted too, so its length always equals the "total" count above.
		result.put("allBeans", Arrays.stream(beanNames).sorted().toList());

		return result;
	}

	/**
		* 查看 Bean 详情
		*/
	@GetMapping("/beans/{name}")
	public Map<String, Object> getBeanDetail(@PathVariable String name) {
		try {
			// An unknown name makes getBean throw a BeansException, which the catch below turns
			// into an error map instead of an HTTP failure.
			Object bean = applicationContext.getBean(name);
			// For proxied beans this is the runtime class, which may be a generated proxy subclass
			// rather than the declared class.
			Class<?> clazz = bean.getClass();

			// Singletons are reported directly. Any other scope is read from the merged bean
			// definition, which requires the factory to be a ConfigurableBeanFactory.
			return Map.of("name", name, "type", clazz.getName(), "simpleName",
					clazz.getSimpleName(), "interfaces",
					Arrays.toString(clazz.getInterfaces()), "annotations",
					Arrays.toString(clazz.getAnnotations()), "scope",
					applicationContext.isSingleton(name) ? "singleton"
							: ((ConfigurableBeanFactory) applicationContext.getAutowireCapableBeanFactory())
								.getMergedBeanDefinition(name).getScope());
		}
		catch (BeansException e) {
			return Map.of("error", "Bean not found: " + name);
		}
	}

	// --- 依赖注入方式对比 ---

	/**
		* 查看依赖注入方式
		*/
	@GetMapping("/injection-types")
	public Map<String, String> injectionTypes() {
		// Map.of gives no defined iteration order, so the JSON key order may differ between runs.
		return Map.of(
				"构造器注入", "推荐！明确依赖，不可变，易于测试",
				"Setter注入", "可选依赖，灵活性高",
				"字段注入", "不推荐！隐藏依赖，难以测试",
				"本控制器使用", "构造器注入 (RequiredArgsConstructor) + 字段注入演示");
	}

	// --- Bean 作用域 ---

	/**
		* 查看 Bean 作用域
		*/
	@GetMapping("/scopes")
	public Map<String, Object> scopes() {
		// Each call goes through the session proxy and increments that session's access counter.
		return Map.of(
				"singleton", "单例 - 整个应用只有一个实例（默认）",
				"prototype", "原型 - 每次请求都创建新实例",
				"request", "请求 - 每个 HTTP 请求一个实例",
				"session", "会话 - 每个 HTTP 会话一个实例",
				"demo", learningBean.getInstanceInfo());
	}

	// --- 字段注入 (不推荐) ---

	@Autowired
	@Qualifier("learningBean")
	private LearningBean learningBean;

	// --- 性能监控 ---

	/**
		* 查看 AOP 方法性能统计
		*/
	@GetMapping("/performance")
	public Map<String, Object> getPerformance() {
		Map<String, PerformanceAspect.MethodStats> stats = performanceAspect.getStats();
		Map<String, Object> result = new LinkedHashMap<>();
		stats.forEach((key, value) -> {
			// Total time is divided by one million to give milliseconds. For example,
			// 5,000,000,000 becomes 5000 ms, and 4 calls then average 1250 ms using integer
			// division.
			long totalMs = value.totalTime.get() / 1_000_000;
			// The zero-count guard avoids division by zero for methods that have never been
			// recorded.
			long avgMs = value.totalCount.get() > 0 ? totalMs / value.totalCount.get() : 0;
			result.put(key, Map.of("count", value.totalCount.get(), "errors",
					value.errorCount.get(), "totalMs", totalMs, "avgMs", avgMs, "maxMs",
					value.maxTime.get()));
		});
		return result;
	}

	/**
		* 重置性能统计
		*/
	@PostMapping("/performance/reset")
	public Map<String, String> resetPerformance() {
		performanceAspect.resetStats();
		return Map.of("status", "ok", "message", "性能统计已重置");
	}

	/**
		* Learning Bean 演示
		*/
	@Component("learningBean")
	@Scope(value = "session", proxyMode = ScopedProxyMode.TARGET_CLASS)
	public static class LearningBean {

		/**
		 * An eight-character prefix of a random UUID distinguishes instances, one per HTTP
		 * session.
		 */
		private final String instanceId = UUID.randomUUID()
			.toString()
			.substring(0, 8);

		private int accessCount = 0;

		@PostConstruct
		public void init() {
			// Runs once each time a session first causes an instance to be created.
			System.out.println("🟢 [LearningBean @PostConstruct] Bean 初始化: " + instanceId);
		}

		@PreDestroy
		public void destroy() {
			System.out.println("🔴 [LearningBean @PreDestroy] Bean 销毁: " + instanceId);
		}

		public String getInstanceInfo() {
			// The counter is incremented before formatting, so the first call reports 1.
			accessCount++;
			return String.format("实例ID: %s, 访问次数: %d, 作用域: session", instanceId, accessCount);
		}

	}

}
