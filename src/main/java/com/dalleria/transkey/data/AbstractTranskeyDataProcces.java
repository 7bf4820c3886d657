/*
 * Keeps one TranskeyBean per uuid (a seed key, keyboards by id, and input-name to transkey-id
 * pairs) and also keeps tokens. Subclasses supply eight abstract storage methods in two families,
 * one keyed by HttpSession and one by request and response. The concrete helpers in each family go
 * through a private getTranskeyBeanPro, which returns the stored bean or creates, stores and
 * returns an empty one. The keyboard and seed-key setters change the bean and then store it again
 * through addTranskeyBean.
 */
package com.dalleria.transkey.data;

import com.dalleria.transkey.Keyboard;
import com.dalleria.transkey.SSKey;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public abstract class AbstractTranskeyDataProcces {
	protected static final String SESSION_BEAN_NAME = "transkey.bean";

	/**
	 * Saves the bean under uuid; the helpers below call it both to store a newly created empty
	 * bean and to store a bean again after changing it.
	 */
	public abstract void addTranskeyBean(HttpSession session, String uuid,
			TranskeyBean transkeyBean) throws Exception;

	/**
	 * Must return null when nothing is stored for uuid, because getTranskeyBeanPro treats null as
	 * the sign to create a bean.
	 */
	public abstract TranskeyBean getTranskeyBean(HttpSession session,
			String uuid) throws Exception;

	public abstract void removeTranskeyBean(HttpSession session,
			String uuid) throws Exception;
	
	
	public abstract void addTranskeyBean(HttpServletRequest request, HttpServletResponse response,
			String uuid, TranskeyBean transkeyBean) throws Exception;

	public abstract TranskeyBean getTranskeyBean(HttpServletRequest request, HttpServletResponse response,
			String uuid) throws Exception;

	public abstract void removeTranskeyBean(HttpServletRequest request, HttpServletResponse response,
			String uuid) throws Exception;


	/**
	 * The token methods exist only in the request/response family; the session family has no token
	 * variant.
	 */
	public abstract void addTranskeyToken(HttpServletRequest request, HttpServletResponse response, String token) throws Exception;

	public abstract String getTranskeyToken(HttpServletRequest request, HttpServletResponse response, String token) throws Exception;
	
	
	/**
	 * Puts the keyboard under keyboardId, replacing any earlier keyboard with that id, then stores
	 * the bean again.
	 */
	public void addUserTranskeyKeyboard(HttpSession session, String uuid,
			String keyboardId, Keyboard keyboard) throws Exception {
		TranskeyBean transkeyBean = this.getTranskeyBeanPro(session, uuid);
		transkeyBean.addKeyboard(keyboardId, keyboard);
		this.addTranskeyBean(session, uuid, transkeyBean);
	}

	public void addTranskeyInput(HttpSession session, String uuid,
			String transkeyId, String inputName) throws Exception {
		TranskeyBean transkeyBean = this.getTranskeyBeanPro(session, uuid);
		transkeyBean.addInput(inputName, transkeyId);
	}

	public SSKey getUserSeedKey(HttpSession session, String uuid)
			throws Exception {
		// For a uuid with no stored bean, this stores a new empty bean and returns null, because a
		// new bean has no seed key yet.
		return this.getTranskeyBeanPro(session, uuid).getSeeeKey();
	}

	public Keyboard getUserTranskeyKeyboard(HttpSession session, String uuid,
			String keyboardName) throws Exception {
		// The cast is needed because the bean's map is raw; the result is null when no keyboard is
		// registered under keyboardName.
		return (Keyboard) this.getTranskeyBeanPro(session, uuid)
				.getKeyboardMap().get(keyboardName);
	}

	@SuppressWarnings("rawtypes")
	public Map getUserTranskeyKeyboardAll(HttpSession session, String uuid)
			throws Exception {
		// Returns the bean's own map rather than a copy, so anything a caller puts into it goes
		// straight into the bean.
		return this.getTranskeyBeanPro(session, uuid).getKeyboardMap();
	}

	@SuppressWarnings("rawtypes")
	public Map getTranskeyInput(HttpSession session, String uuid)
			throws Exception {
		return this.getTranskeyBeanPro(session, uuid).getInputMap();
	}

	public void setUserSeedKey(HttpSession session, String uuid, SSKey skey)
			throws Exception {
		TranskeyBean transkeyBean = this.getTranskeyBeanPro(session, uuid);
		transkeyBean.setSeeeKey(skey);
		this.addTranskeyBean(session, uuid, transkeyBean);
	}

	/**
	 * A missing bean is replaced by an empty one that is stored before it is returned, so every
	 * helper works on a non-null bean and even read-only calls leave a bean stored for uuid.
	 */
	private TranskeyBean getTranskeyBeanPro(HttpSession session, String uuid)
			throws Exception {
		TranskeyBean transkeyBean = this.getTranskeyBean(session, uuid);

		if (transkeyBean == null) {
			transkeyBean = new TranskeyBean();
			this.addTranskeyBean(session, uuid, transkeyBean);
		}
		return transkeyBean;
	}

	public void addUserTranskeyKeyboard(HttpServletRequest request, HttpServletResponse response, String uuid,
			String keyboardId, Keyboard keyboard) throws Exception {
		TranskeyBean transkeyBean = this.getTranskeyBeanPro(request, response, uuid);
		transkeyBean.addKeyboard(keyboardId, keyboard);
		this.addTranskeyBean(request, response, uuid, transkeyBean);
	}

	public void addTranskeyInput(HttpServletRequest request, HttpServletResponse response, String uuid,
			String transkeyId, String inputName) throws Exception {
		TranskeyBean transkeyBean = this.getTranskeyBeanPro(request, response, uuid);
		transkeyBean.addInput(inputName, transkeyId);
	}

	public SSKey getUserSeedKey(HttpServletRequest request, HttpServletResponse response, String uuid)
			throws Exception {
		return this.getTranskeyBeanPro(request, response, uuid).getSeeeKey();
	}

	public Keyboard getUserTranskeyKeyboard(HttpServletRequest request, HttpServletResponse response, String uuid,
			String keyboardName) throws Exception {
		return (Keyboard) this.getTranskeyBeanPro(request, response, uuid)
				.getKeyboardMap().get(keyboardName);
	}

	@SuppressWarnings("rawtypes")
	public Map getUserTranskeyKeyboardAll(HttpServletRequest request, HttpServletResponse response, String uuid)
			throws Exception {
		return this.getTranskeyBeanPro(request, response, uuid).getKeyboardMap();
	}

	@SuppressWarnings("rawtypes")
	public Map getTranskeyInput(HttpServletRequest request, HttpServletResponse response, String uuid)
			throws Exception {
		return this.getTranskeyBeanPro(request, response, uuid).getInputMap();
	}

	public void setUserSeedKey(HttpServletRequest request, HttpServletResponse response, String uuid, SSKey skey)
			throws Exception {
		TranskeyBean transkeyBean = this.getTranskeyBeanPro(request, response, uuid);
		transkeyBean.setSeeeKey(skey);
		this.addTranskeyBean(request, response, uuid, transkeyBean);
	}

	/**
	 * The same logic as the session variant, but it uses the request/response storage methods.
	 */
	private TranskeyBean getTranskeyBeanPro(HttpServletRequest request, HttpServletResponse response, String uuid)
			throws Exception {
		TranskeyBean transkeyBean = this.getTranskeyBean(request, response, uuid);

		if (transkeyBean == null) {
			transkeyBean = new TranskeyBean();
			this.addTranskeyBean(request, response, uuid, transkeyBean);
		}
		return transkeyBean;
	}
	
}
