/*
 * Stores each TranskeyBean as an HttpSession attribute named by its uuid, and each token as an
 * attribute whose name and value are both the token string. The request/response variants get the
 * session with request.getSession(), which creates a session when none exists, and never use the
 * response. Uuids and tokens share one attribute namespace, so a token equal to a uuid replaces
 * that bean.
 */
package com.dalleria.transkey.data;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class TranskeySessionDataImpl extends AbstractTranskeyDataProcces {
	@Override
	public TranskeyBean getTranskeyBean(HttpSession session, String uuid)
			throws Exception {
		// Returns null when no attribute has this name; an attribute of another type under the
		// same name throws ClassCastException here.
		TranskeyBean transkeyBean = (TranskeyBean) session.getAttribute(uuid);
		return transkeyBean;
	}

	@Override
	public void removeTranskeyBean(HttpSession session, String uuid)
			throws Exception {
		session.removeAttribute(uuid);
	}

	@Override
	public void addTranskeyBean(HttpSession session, String uuid,
			TranskeyBean transkeyBean) throws Exception {
		// Because of the removal first, session listeners see a removal followed by an addition
		// instead of a replacement.
		session.removeAttribute(uuid);
		session.setAttribute(uuid, transkeyBean);
	}

	@Override
	public TranskeyBean getTranskeyBean(HttpServletRequest request, HttpServletResponse response, String uuid)
			throws Exception {
		HttpSession session = request.getSession();
		TranskeyBean transkeyBean = (TranskeyBean) session.getAttribute(uuid);
		return transkeyBean;
	}

	@Override
	public void removeTranskeyBean(HttpServletRequest request, HttpServletResponse response, String uuid)
			throws Exception {
		HttpSession session = request.getSession();
		session.removeAttribute(uuid);
	}

	@Override
	public void addTranskeyBean(HttpServletRequest request, HttpServletResponse response, String uuid,
			TranskeyBean transkeyBean) throws Exception {
		HttpSession session = request.getSession();
		session.removeAttribute(uuid);
		session.setAttribute(uuid, transkeyBean);
	}

	@Override
	public void addTranskeyToken(HttpServletRequest request, HttpServletResponse response, String token)
			throws Exception {
		HttpSession session = request.getSession();
		session.removeAttribute(token);
		session.setAttribute(token, token);
		
	}

	@Override
	public String getTranskeyToken(HttpServletRequest request, HttpServletResponse response, String token) throws Exception {
		HttpSession session = request.getSession();
		// Returns the token itself if addTranskeyToken stored it in this session, otherwise null.
		String transkeyToken = (String) session.getAttribute(token);		
		return transkeyToken;
	}

}
