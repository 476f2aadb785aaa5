/*
 * Runs before every method in the controller package when a servlet request is bound to the
 * thread. It first consults a response cache in two static maps keyed by URI path and query
 * string, then checks authorization through CommonUtil. A failed check throws a RuntimeException,
 * which stops the controller method. The first map holds cached bodies, and the second is read as
 * a millisecond time per key.
 */
package com.torrara.api.component;

import com.alibaba.fastjson.JSON;
import com.torrara.api.e.CommonUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
@Aspect
public class FrComponent {

	@Before("execution(* com.torrara.api.controller.*.*(..))")//切点
	public void preHandle(JoinPoint joinPoint) {
		// 获取当前请求的servlet
		ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		// RequestContextHolder returns null outside a request-bound thread, and then both the
		// cache and the authorization steps are skipped.
		if( attributes != null ){
			HttpServletRequest request = attributes.getRequest();
			HttpServletResponse response = attributes.getResponse();

			if(this.loadRequest(request, response)){
			}

			// Authorization is checked even when loadRequest has already written a cached body.
			if(!CommonUtil.isAuthorized(request, response)){
				throw new RuntimeException("Authorization Token Validation Failed");
			}
		}
	}
	/**
	 * Shared by every request thread; the synchronized wrapper locks each single call, not a
	 * sequence of calls.
	 */
	private static Map<String, Object> sysCache = Collections.synchronizedMap(new HashMap<String, Object>());
	private static Map<String, Long> sysCacheExp = Collections.synchronizedMap(new HashMap<String, Long>());

	private String getCacheKey(HttpServletRequest request){
		// "/user/list" splits into "", "user" and "list", so the key is "usercontroller.list-"
		// plus the query string, e.g. "usercontroller.list-a=1", or "-null" when there is no
		// query. Any other depth gives a null key.
		String[] uris = request.getRequestURI().split("/");
		if(uris.length == 3){
			return uris[1] + "controller." + uris[2] + "-" + request.getQueryString();
		}
		return null;
	}
	public boolean loadRequest(HttpServletRequest request, HttpServletResponse response){
		String method = request.getMethod();

		try{
			String key = this.getCacheKey(request);
			Object obj = sysCache.get(key);
			if(obj != null){
				// A cached body is written as pretty-printed JSON before the request method is
				// looked at.
				response.getOutputStream().write(JSON.toJSONString(obj, true).getBytes());
			}

			// Only GET goes on to the age check and sets status 200 with a JSON content type,
			// returning true.
			if(obj != null && method.equalsIgnoreCase("get")){//若是get请求并缓存了此请求对象 则校验缓存并设置响应
				cacheValid(request);
				return buildResponse(response, HttpServletResponse.SC_OK);
			}

			print(1, "loadRequest..");
			// A null key or a key starting with "queryby" gets a null placeholder entry.
			if(canCache(key)){
				sysCache.put(key, null);
			}
		}catch (Exception e){
			// Any exception is printed and loadRequest returns false.
			print(e);
		}

		return false;
	}
	/**
	 * 缓存有效性
	 * @param request 请求
	 */
	private void cacheValid(HttpServletRequest request){
		String key = this.getCacheKey(request);
		long exp = sysCacheExp.get(key);

		// An entry that is 100000 ms (100 s) old or older leaves both maps; the body already
		// written for this request stays.
		if((new Date()).getTime() - exp >= 100000L){
			sysCache.remove(key);
			sysCacheExp.remove(key);
		}
	}
	/**
	 * 允许缓存的数据
	 * @return 判断是否需要缓存的依据
	 */
	private boolean canCache(String key){
		return key == null || key.indexOf("queryby") == 0;
	}
	private boolean buildResponse(HttpServletResponse response, int status){
		response.setHeader("Content-Type", "application/json");
		response.setStatus(status);
		return true;
	}
	private void print(int pos, String log){
	}
	private void print(Exception e){
		e.printStackTrace();
	}
}
