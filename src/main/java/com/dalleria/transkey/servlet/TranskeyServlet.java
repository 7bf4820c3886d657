package com.dalleria.transkey.servlet;

import com.dalleria.ks2.KSException;
import com.dalleria.transkey.Key;
import com.dalleria.transkey.Keyboard;
import com.dalleria.transkey.SSKey;
import com.dalleria.transkey.TransKey;
import com.dalleria.transkey.XSSValidater;
import com.dalleria.transkey.XSSValueExpection;
import com.dalleria.transkey.conf.TrankeyConfIni;
import com.dalleria.transkey.data.AbstractTranskeyDataProcces;
import com.dalleria.transkey.data.TranskeySessionDataImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This is the Servlet interface for TransKey application.
 * <p>
 * It handles requests from the Transkey client and returns results to it. All requests and responses are handled
 * through the <code>service</code> method of this class.
 * <p>
 * On the first request this servlet loads the configuration ini file and keeps its values in the
 * <code>configMap</code> variable so that future reference will be made to this variable. <code>init</code> and
 * <code>destory</code> are overrided from <code>HttpServlet</code> class but do nothing.
 * <p>
 * All requests from client are processed in <code>service</code> and client's request is served according to its type
 * (as identified by a parameter <code>op</code>) using private methods of this class.
 * 
 */
public class TranskeyServlet extends HttpServlet {
    private static final long serialVersionUID = 2552009787135664884L;

    /** The 'redirect' page after error */
    private static String trankeyRedirectPage = "";

    /** Whether the mode is debugging mode */
    private static boolean isDebug = true;

    /** A map object holding configuration values */
    private static Map configMap;

    /**
     * This is per instance, created lazily by getTraskeySessionData and replaceable through the
     * setter.
     */
    private AbstractTranskeyDataProcces traskeySessionData;

    /**
     * This is read from "dataProcessClassName" in loadConfig; null selects
     * TranskeySessionDataImpl.
     */
    private static String traskeySessionDataClass;

    /**
     * This starts empty, so setSessionKey adds no extra layouts until the config lists some under
     * "keyboardLayout".
     */
    private static String[] keyboardLayouts = new String[0];

    /**
	 * get the log of running config
	 * @return
	 */
	public static String getConfigLog(String key){
		// configMap stays null until the first request runs setConfigMap, so early callers get a
		// placeholder text instead of a NullPointerException. A key that is not present yields
		// null.
		if(configMap==null) {
			return "not set up yet";
		}
		return (String) configMap.get(key);
	}
	/**
	 * get running status ( debug mode or not )
	 * @return
	 */
	public static boolean isDebug(){
		return isDebug;
	}
	/**
	 * check a session data handle object is null or not and if it is then create the object
	 * @return
	 */
	public AbstractTranskeyDataProcces getTraskeySessionData() {
		// The handler is created once per servlet instance and cached. Any failure to load the
		// configured class falls back to TranskeySessionDataImpl, so requests keep working with
		// the default storage. Failures include a missing class, one that is not an
		// AbstractTranskeyDataProcces, or one without an accessible no-arg constructor.
		if(traskeySessionData==null){
			try {
				if(traskeySessionDataClass == null)
				{
					traskeySessionData = new TranskeySessionDataImpl();
				}else{
					Class dataProccess = Class.forName(traskeySessionDataClass);
					traskeySessionData = (AbstractTranskeyDataProcces)dataProccess.newInstance();
				}
			} catch (Exception e) {
				e.printStackTrace();
				traskeySessionData = new TranskeySessionDataImpl();
			}
		}
		return traskeySessionData;
	}

	/**
	 * Unlike getTraskeySessionData, this builds a new handler on every call and caches nothing; it
	 * uses the same fallback to TranskeySessionDataImpl.
	 */
	public static AbstractTranskeyDataProcces getTraskeySessionDataClass() {
		try {
			if(traskeySessionDataClass == null) { return new TranskeySessionDataImpl(); }
			Class dataProccess = Class.forName(traskeySessionDataClass);
			return (AbstractTranskeyDataProcces)dataProccess.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			return new TranskeySessionDataImpl();
		}
	}
	/**
	 * set a session data handle object
	 * @param traskeySessionData
	 */
	public void setTraskeySessionData(AbstractTranskeyDataProcces traskeySessionData) {
		this.traskeySessionData = traskeySessionData;
	}
	/* Servlet method */
	@Override
	public void init() throws ServletException {
		super.init();
	}
	/**
	 * load the config if it is not loaded yet
	 */
	public synchronized void setConfigMap() {
		// The config is loaded only on the first call; later changes come only through the
		// getReLoadConfig operation.
		if(configMap == null){
			this.loadConfig();
		}
	}
    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.http.HttpServlet.service(HttpServletRequest,HttpServletResponse)
     */
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {

    	// This must run before dispatch because checkToken and the getToken branch read configMap.
    	this.setConfigMap();

        try {

            // A missing op throws, and the redirect below handles it. An op value that matches no
            // branch writes nothing and returns normally.
            String op = XSSValidater.getValideRequstParam(request, "op");
            String method = request.getMethod();
            if (method != null) {
                method = method.toUpperCase();
            }
            if (op == null) {
                throw new ServletException("TransKey error: Illegal operation: " + op);
            }
            // getKey, getPlainText and getPublicRsaKey accept any HTTP method, while allocation,
            // letter, equals and setSessionKey require POST. The method is upper-cased, so "post"
            // also matches.
            if (op.equals("getKey")) {
                if (isDebug) {
					System.out.println("---------------------Transkey Log : op = getKey-----------------------");
				}
                if ( !checkToken( request, response ) ) {
                    throw new ServletException("TransKey error: Illegal token: " + op);
                }
                this.getKey(request, response);
            } else if (op.equals("getReLoadConfig")) {
                if (isDebug) {
					System.out.println("---------------------Transkey Log : op = getReLoadConfig-----------------------");
				}
                // This replaces configMap and every static value derived from it for all later
                // requests; the response body stays empty.
                this.loadConfig();
            } else if (op.equals("getToken")) {

                if (isDebug) {
					System.out.println("---------------------Transkey Log : op = getToken-----------------------");
				}

                StringBuffer sb = new StringBuffer();
                // useToken "false" hands the client a token of 0 that checkToken never compares.
                // Only the token branch sets the text/javascript content type.
                if("false".equals(configMap.get("useToken"))) {
                	sb.append("var TK_requestToken=0;");
                }else{
                	String requestToken = TransKey.generateToken();
                	// The token is stored through the session data handler so that checkToken can
                	// later compare the value the client echoes back.
                	this.getTraskeySessionData().addTranskeyToken( request, response, requestToken );
                	response.setContentType("text/javascript");
                	sb.append("var TK_requestToken=");
                	sb.append(requestToken);
                	sb.append(";");

                	if (isDebug) {
                		System.out.println("var TK_requestToken=" + requestToken + ";");
					}
                }

                response.getWriter().write(sb.toString());
            } else if (op.equals("allocation")) {
                if (isDebug) {
					System.out.println("---------------------Transkey Log : op = allocation-----------------------");
				}

                if (!"POST".equals(method)) {
                    throw new ServletException("TransKey error: Illegal method: " + method);
                }
                if ( !checkToken( request, response ) ) {
                    throw new ServletException("TransKey error: Illegal token: " + op);
                }
                this.allocation(request, response);

            } else if (op.equals("letter")) {
                if (isDebug) {
					System.out.println("---------------------Transkey Log : op = letter-----------------------");
				}

                if (!"POST".equals(method)) {
                    throw new ServletException("TransKey error: Illegal method: " + method);
                }
                if ( !checkToken( request, response ) ) {
                    throw new ServletException("TransKey error: Illegal token: " + op);
                }
                this.letter(request, response);
            } else if (op.equals("equals")) {
                if (isDebug) {
					System.out.println("---------------------Transkey Log : op = equals-----------------------");
				}

                if (!"POST".equals(method)) {
                    throw new ServletException("TransKey error: Illegal method: " + method);
                }
                if ( !checkToken( request, response ) ) {
                    throw new ServletException("TransKey error: Illegal token: " + op);
                }
                this.equals(request, response);
            } else if (op.equals("getPlainText")) {
                if (isDebug) {
					System.out.println("---------------------Transkey Log : op = getPlainText-----------------------");
				}
                if ( !checkToken( request, response ) ) {
                    throw new ServletException("TransKey error: Illegal token: " + op);
                }
                this.getPlainText(request, response);
            } else if (op.equals("setSessionKey")) {
                if (isDebug) {
					System.out.println("---------------------Transkey Log : op = setSessionKey-----------------------");
				}

                if (!"POST".equals(method)) {
                    throw new ServletException("TransKey error: Illegal method: " + method);
                }
                if ( !checkToken( request, response ) ) {
                    throw new ServletException("TransKey error: Illegal token: " + op);
                }

                response.getWriter().write(this.setSessionKey(request, response));

            } else if (op.equals("getPublicRsaKey")) {
                if (isDebug) {
					System.out.println("---------------------Transkey Log : op = getPublicRsaKey-----------------------");
				}
                if ( !checkToken( request, response ) ) {
                    throw new ServletException("TransKey error: Illegal token: " + op);
                }
                this.getPublicRsaKey(request, response);
            }

        } catch (Exception e) {
        	e.printStackTrace();
        	// Every exception ends here, including the ServletExceptions thrown for a bad op,
        	// method or token. An empty or null trankeyRedirectPage sends the client to
        	// /transkey/error.jsp. sendRedirect throws IllegalStateException if the response was
        	// already committed.
        	if (trankeyRedirectPage == null || trankeyRedirectPage.equals("")) {
        		response.sendRedirect("/transkey/error.jsp");
        	}else {
        		// 리다이렉트 페이지가 있으면 설정된페이지로 이동한다.
        		response.sendRedirect(trankeyRedirectPage);
        	}
        }

    }
    private boolean checkToken( HttpServletRequest request, HttpServletResponse response ) throws XSSValueExpection {
    	// With useToken set to exactly "false", every request passes; any other value, or none,
    	// turns checking on.
    	if("false".equals(configMap.get("useToken"))) {
    		return true;
    	}
    	String op = XSSValidater.getValideRequstParam(request, "op");
        try {
	        String requestToken = XSSValidater.getValideRequstParam(request, "TK_requestToken");
	        // The stored token is looked up through the handler and must equal the sent one
	        // exactly. A missing TK_requestToken gives a null, whose equals call throws; that
	        // lands in the catch and counts as a failed check.
	        String token = this.getTraskeySessionData().getTranskeyToken( request, response, requestToken );
	        TransKey.Log("check requestToken verify : op = " + op + ", requestToken = " + requestToken + ", sessionToken = " + token);

	        if (requestToken.equals(token)) {
	            return true;
	        } else {
	            return false;
	        }
        } catch (Exception e) {
            TransKey.Log("TransKey error: Illegal requestToken: " + op);
            if (isDebug) {
            	e.printStackTrace();
            }
            return false;
        }
    }
    /**
     * load the config values from the configured ini file.
     */
    private void loadConfig() {
    	/**
    	 * 환경설정 경로 셋팅
    	 */
    	String confIniPath = getServletConfig().getInitParameter("iniFilePath");
    	String isRealPath = getServletConfig().getInitParameter("isRealPath");
    	String realPath = ( getServletContext().getRealPath( "/" ) );

    	// With isRealPath "true", both the ini path and the private key path are used as given.
    	// Otherwise both get the webapp root prefixed without an added separator, e.g. "/srv/app/"
    	// and "WEB-INF/tk.ini" give "/srv/app/WEB-INF/tk.ini".
    	if("true".equals(isRealPath)){
	      	configMap = new TrankeyConfIni(confIniPath).getData();
	      	// This is put after the ini is read, so it overrides any "privateKeyPath" entry in the
	      	// file.
	      	configMap.put("privateKeyPath", getServletConfig().getInitParameter("privateKey"));
    	}else{
	      	configMap = new TrankeyConfIni(realPath+confIniPath).getData();
	      	configMap.put("privateKeyPath",getServletContext().getRealPath( "/" )+getServletConfig().getInitParameter("privateKey"));
    	}

    	// Only the exact value "true" keeps debug on; a missing key turns it off. The field's
    	// initial true therefore applies only until the first load.
    	if("true".equals(configMap.get("isDebug"))){
    		isDebug = true;
    	}else{
    		isDebug = false;
    	}
    	TransKey.setIsDebug(isDebug);
    	// The delimiters are passed to TransKey as read, and are null when the ini lacks them.
    	TransKey.setDelimiter((String)configMap.get("delimiter"));
    	TransKey.setEncDelimiter((String)configMap.get("encDelimiter"));

        if (isDebug) {
            System.out.println("[Transkey Log]confIniPath: " + realPath+confIniPath);
        }
        // These overwrite any ini entries with the same names.
        configMap.put("confIniPath", confIniPath);
        configMap.put("realPath", realPath);


        String _keyboardLayouts = (String)configMap.get("keyboardLayout");

        // The list is split on commas without trimming, so "a, b" yields " b". Each entry must be
        // a config key naming a keyboard. If the key is absent, the previous array is kept, which
        // on a reload means the old layouts remain.
        if( _keyboardLayouts != null ){
        	keyboardLayouts = _keyboardLayouts.split(",");
        }

        // 리다이렉트 페이지 설정
        trankeyRedirectPage = (String)configMap.get("trankeyRedirectPage");


		if(isDebug) {
			System.out.println("---------------------Transkey Log : loadConfig-----------------------");
			System.out.println("qwertyPath: " + configMap.get( "qwerty" ) );
			System.out.println( "numberPath: " + configMap.get( "number" ) );
			System.out.println("qwertyMobile: " + configMap.get( "qwertyMobile" ) );
			System.out.println( "numberMobile: " + configMap.get( "numberMobile" ) );
			System.out.println( "lettersPath: " + configMap.get( "letters" ) );
			System.out.println( "qwerty_crtPath: " + configMap.get( "qwerty_crt" ) );
			System.out.println( "number_crtPath: " + configMap.get( "number_crt" ) );
			System.out.println( "trankeyRedirectPage: " + trankeyRedirectPage );
			// secret values are masked in the log
			System.out.println( "pbUserIV: " + (configMap.get( "pbUserIV" ) != null ? "****" : null) );
			System.out.println( "ranData: " + (configMap.get( "ranData" ) != null ? "****" : null) );
			System.out.println( "pKey: " + configMap.get( "pKey" ) );
			System.out.println( "delimiter: " + configMap.get( "delimiter" ) );
			System.out.println( "encDelimiter: " + configMap.get( "encDelimiter" ) );
			System.out.println( "privateKeyPath: " + configMap.get( "privateKeyPath" ) );
			System.out.println( "dataProcessClassName: " + configMap.get( "dataProcessClassName") );
			System.out.println( "_keyboardLayouts: " + _keyboardLayouts );
			System.out.println("---------------------Transkey Log : loadConfig-----------------------");
		}
        // "xecure" maps to 0 and "initech" to 1; any other value leaves TransKey's current setting
        // unchanged.
        if(configMap.get("crtConnectType") != null){
        	if(configMap.get("crtConnectType").equals("xecure")){
        		TransKey.setCrtconClass(0);
        	}else if(configMap.get("crtConnectType").equals("initech")){
        		TransKey.setCrtconClass(1);
        	}
        }

        try {
        	// A reload changes this name, but getTraskeySessionData caches its instance, so a
        	// servlet that already built its handler keeps using it.
        	traskeySessionDataClass = (String)configMap.get("dataProcessClassName");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This is handed over last, after every entry above has been put into the map.
		TransKey.setCofigMap(configMap);
    }

    /**
     * The <code>getPublicRsaKey</code> function sends the public RSA key to the client. Only exponent value and
     * modulus value of it are sent to the client through <code>response</code>, delimited by "||".
     * 
     * @param request the HttpServletRequest object
     * @param response the HttpServletResponse object
     * @exception XSSValueExpection xss
     */
    private void getPublicRsaKey(HttpServletRequest request, HttpServletResponse response) throws XSSValueExpection {

        try {
            // The body is exponent, "||", modulus, with no other text.
            response.getWriter().write(
                    (TransKey.getEncryptionExponent()) + "||" + (TransKey.getModulus()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * The <code>setSessionKey</code> function handles a POST request sent by the client. For the request, it sets the
     * session key which will be used as a symmetric-key to encrypt and decrypt the communication between the server and
     * the client, and returns the key coordinates of the keyboards as a script.
     * 
     * @param request the HttpServletRequest object
     * @param response the HttpServletResponse object
     * @exception XSSValueExpection xss
     */
    private String setSessionKey(HttpServletRequest request, HttpServletResponse response) throws XSSValueExpection {
        SSKey ssKey = null;
        String key = XSSValidater.getValideRequstParam(request, "key");
        String transkeyUuid = XSSValidater.getValideRequstParam(request, "transkeyUuid");
        String mode = XSSValidater.getValideRequstParam(request, "mode");

		// The mode "common" maps to no suffix, so the plain "qwerty" and "number" config keys are
		// used; any other mode is appended, e.g. mode "Mobile" selects "qwertyMobile" and
		// "numberMobile".
		if("common".equals(mode)) {
			mode = "";
		}
		
		// A "pKey" entry overrides privateKeyPath. The +"" turns a missing value into the text
		// "null" rather than a null reference.
		String privateKeyPath =configMap.get("privateKeyPath")+"";
		if(configMap.get("pKey")!=null) {
			privateKeyPath =configMap.get("pKey")+"";
		}

        try {
        	// A failure here is only logged. The response still carries the key coordinates, and
        	// no session key is stored.
        	ssKey = TransKey.allocateSSKey(key,privateKeyPath);
			HttpSession session = request.getSession();

            if (isDebug) {
				System.out.println("Transkey Log session ID :" + session.getId());
			}
			this.getTraskeySessionData().setUserSeedKey( request, response, transkeyUuid, ssKey );
		} catch (Exception e) {
			e.printStackTrace();
		}

        if (isDebug) {
			System.out.println("---------------------Transkey Log : setSessionKey-----------------------");
			System.out.println("Transkey Log : setSessionKey | ssKey = " + ssKey + " , transkeyUuid = "
					+ transkeyUuid);
			System.out.println("---------------------Transkey Log : setSessionKey-----------------------");
		}

		StringBuffer sb = new StringBuffer();
		// The script is wrapped in result and script elements and in HTML comment markers.
		response.setContentType("text/xml");
		String end = "\n";
		sb.append("<result>" + end);
		sb.append("<script>" + end);
		sb.append("//<!--" + end);
		// The order is qwerty, number, then the extra layouts. Each layout becomes a script
		// variable named by its config key.
		sb.append(this.getKeyCoordinate("qwerty"+mode));
		sb.append(this.getKeyCoordinate("number"+mode));
		for(int i = 0; i < keyboardLayouts.length; i++){
			sb.append(this.getKeyCoordinate(keyboardLayouts[i]));
		}
		sb.append("//-->" + end);
		sb.append("</script>" + end);
		sb.append("</result>" + end);

		return sb.toString();

    }

    /**
     * The <code>equals</code> function compares the values of two virtual keyboard fields and writes the result to
     * the client.
     * 
     * @param request the HttpServletRequest object
     * @param response the HttpServletResponse object
     * @exception XSSValueExpection xss
     */
    private void equals(HttpServletRequest request, HttpServletResponse response) throws XSSValueExpection {
        Keyboard keyboard1 = null;
        Keyboard keyboard2 = null;
        SSKey ssKey = null;

        String name1 = XSSValidater.getValideRequstParam(request, "name1");
        String value1 = XSSValidater.getValideRequstParam(request, "value1");
        String name2 = XSSValidater.getValideRequstParam(request, "name2");
        String value2 = XSSValidater.getValideRequstParam(request, "value2");
        String transkeyUuid = XSSValidater.getValideRequstParam(request, "transkeyUuid");

        // Missing parameters are only logged, and processing continues with the nulls.
        if (name1 == null || value1 == null || name2 == null || value2 == null) {
            System.out.println("TransKey error: op=equals, name1=" + name1 + ", value1=" + value1 + ", name2=" + name2
                    + ", value2=" + value2);
        }

        request.getSession();

        try {
            ssKey = this.getTraskeySessionData().getUserSeedKey( request, response, transkeyUuid );
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        try {
            keyboard1 = this.getTraskeySessionData().getUserTranskeyKeyboard( request, response, transkeyUuid, name1 );
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (keyboard1 == null) {
            System.out.println("TransKey error: Virtual keyboard is not allocated yet.");
        }
        try {
            keyboard2 = this.getTraskeySessionData().getUserTranskeyKeyboard( request, response, transkeyUuid, name2 );
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (keyboard2 == null) {
            System.out.println("TransKey error: Virtual keyboard is not allocated yet.");
        }
        try {
            // The result comes from TransKey.equals using the two field names and the request, and
            // is written in print's text form.
            response.getWriter().print(TransKey.equals(name1, name2, request));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The <code>getPlainText</code> function handles a getPlainText request sent by the client. For the request, it
     * writes the result of decrypting the entered value with the allocated keyboard and session key.
     * 
     * @param request the HttpServletRequest object
     * @param response the HttpServletResponse object
     * @exception XSSValueExpection xss
     */
    private void getPlainText(HttpServletRequest request, HttpServletResponse response) throws XSSValueExpection {
        Keyboard keyboard = null;
        SSKey ssKey = null;

        String name = XSSValidater.getValideRequstParam(request, "name");
        String value = XSSValidater.getValideRequstParam(request, "value");
        String hmac = XSSValidater.getValideRequstParam(request, "hmac");
        String crtType = XSSValidater.getValideRequstParam(request, "crtType");
        String encXecureRanData = XSSValidater.getValideRequstParam(request, "encXecureRanData");
        String hostStringData = null;
        String privateKeyPath =configMap.get("privateKeyPath")+"";
		String pubKey = "";
		if(configMap.get("pKey")!=null) {
			privateKeyPath =configMap.get("pKey")+"";
		}
		String transkeyUuid = XSSValidater.getValideRequstParam(request, "transkeyUuid");
		String port = XSSValidater.getValideRequstParam(request, "sPort");
        if (isDebug) {
			System.out.println("---------------------Transkey Log : getPlainText-----------------------");
			System.out.println("name: " + name);
			System.out.println("value: " + value);
			System.out.println("hmac: " + hmac);
			System.out.println("crtType: " + crtType);
			System.out.println("encXecureRanData: " + encXecureRanData);
			System.out.println("transkeyUuid: " + transkeyUuid);
			System.out.println("sPort: " + port );
			System.out.println("privateKeyPath" + privateKeyPath );
		}
        // crtCode is 0 by default, 1 for "xecure" and 2 for "yettie". pubKey is read only for
        // "yettie" and stays "" otherwise.
        int crtCode = 0;
        if("xecure".equals(crtType)) {
        	crtCode = 1;
        }else if("yettie".equals(crtType)){
        	crtCode = 2;
        	pubKey = XSSValidater.getValideRequstParam(request, "pubKey");
        }

        // These are read from the current configMap on every call, so values from a reload apply
        // to the next request.
        TransKey.setPbUserIV( (String)configMap.get("pbUserIV") );
        TransKey.setRanData( (String)configMap.get("ranData") );


        // The host string is the server name, a colon, then the client-sent sPort, e.g. "srv" and
        // "8443" give "srv:8443". A missing sPort gives "srv:null".
        hostStringData = request.getServerName();
        if (isDebug) {
			System.out.println("request.getServerName() " + request.getServerName());
		}
        if (String.valueOf(request.getServerPort()) != null) {
        	hostStringData += ":" + port;
        	if (isDebug) {
				System.out.println("hostStringData : " + hostStringData);
			}
        }

        if (name == null) {
            System.out.println("TransKey error: op=getPlainText, name=" + name + ", value=" + value + "xecureKey="
                    + encXecureRanData);
        }

        HttpSession session = request.getSession();
        try {
        	keyboard = this.getTraskeySessionData().getUserTranskeyKeyboard( request, response, transkeyUuid, name );
        	ssKey = this.getTraskeySessionData().getUserSeedKey( request, response, transkeyUuid );

			if (isDebug) {
				System.out.println("Transkey Log session ID :" + session.getId());
				System.out.println("keyboard: " + keyboard);
				System.out.println("ssKey: " + ssKey);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

        response.setContentType("text/javascript");

        // A KSException writes nothing, so the client receives an empty text/javascript body.
        try {
            try {
				response.getWriter().write(
						TransKey.getPlainText(keyboard, ssKey, value, hmac, encXecureRanData, hostStringData, crtCode, privateKeyPath, pubKey));

			} catch (KSException e) {
				if(isDebug){
					e.printStackTrace();
				}
				System.out.println("[trasnkey] error : getPlainText");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (isDebug) {
			System.out.println("---------------------Transkey Log : getPlainText-----------------------");
		}

    }

    /**
     * The <code>letter</code> function handles a POST request sent by the client. It writes the entered value either
     * as an image to the output stream (when <code>isPlainTextMode</code> is "1") or as a script text, using the
     * configured letters resource.
     * 
     * @param request the HttpServletRequest object
     * @param response the HttpServletResponse object
     * @exception XSSValueExpection xss
     */
    private void letter(HttpServletRequest request, HttpServletResponse response) throws XSSValueExpection {
        Keyboard keyboard = null;
        SSKey ssKey = null;

        String name = XSSValidater.getValideRequstParam(request, "name");
        String value = XSSValidater.getValideRequstParam(request, "value");

        if (name == null) {
            System.out.println("TransKey error: op=letter, name=" + name + ", value=" + value);
        }

        request.getSession();
        String transkeyUuid = XSSValidater.getValideRequstParam(request, "transkeyUuid");

        try {
        	keyboard = this.getTraskeySessionData().getUserTranskeyKeyboard( request, response, transkeyUuid, name );
        	ssKey = this.getTraskeySessionData().getUserSeedKey( request, response, transkeyUuid );
		} catch (Exception e1) {
			e1.printStackTrace();
		}

        String realPath = (getServletContext().getRealPath("/"));

        // "isPlainTextMode" must exist in the config: a missing entry throws here, and service
        // redirects to the error page. The value "1" streams binary output; anything else writes
        // script text.
        if (configMap.get("isPlainTextMode").equals("1")) {
            OutputStream os = null;
            try {
                os = response.getOutputStream();
                TransKey.writeLetter(keyboard, ssKey, realPath + configMap.get("letters"), value, os);
                // Closing the stream commits the response.
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            try {
                response.setContentType("text/javascript");
                TransKey.writeLetterText(keyboard, ssKey, realPath + configMap.get("letters"), value, response
                        .getWriter());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The <code>allocation</code> function handles a POST request sent by the client. For the request, it allocates a
     * virtual keyboard and sets this allocated keyboard to the specified client. If a virtual keyboard is successfully
     * allocated, the client is notified and then able to send <code>getKey</code> or <code>getPlainText</code> requests
     * for this allocated keyboard.
     * 
     * @param request the HttpServletRequest object
     * @param response the HttpServletResponse object
     * @exception XSSValueExpection xss
     * @exception ServletException when no keyboard can be allocated
     */
    private synchronized void allocation(HttpServletRequest request, HttpServletResponse response) throws XSSValueExpection, ServletException {

        Keyboard keyboard = null;

        String name = XSSValidater.getValideRequstParam(request, "name");
        String keyboardType = XSSValidater.getValideRequstParam(request, "keyboardType");
        String fieldType = XSSValidater.getValideRequstParam(request, "fieldType");
        String inputName = XSSValidater.getValideRequstParam(request, "inputName");
        String talkBack = XSSValidater.getValideRequstParam(request, "talkBack");
        String isCrt = XSSValidater.getValideRequstParam(request, "isCrt");

        String realPath = (getServletContext().getRealPath("/"));
        
        if (isDebug) {
			System.out.println("---------------------Transkey Log : allocation-----------------------");
			System.out.println("(Transkey Log : allocation) name = " + name);
			System.out.println("(Transkey Log : allocation) keyboardType = " + keyboardType);
			System.out.println("(Transkey Log : allocation) fieldType = " + fieldType);
			System.out.println("(Transkey Log : allocation) talkBack = " + talkBack);
			System.out.println("(Transkey Log : allocation) isCrt = " + isCrt);
		}
        // isCrt "true" forces a password field, so allocate receives false for its text flag.
        if("true".equals(isCrt)){
        	fieldType = "password";
        }
        try {
            if (name == null || keyboardType == null || fieldType == null) {
                System.out.println("TransKey error: op=allocation, name=" + name + ", keyboardType=" + keyboardType
                        + ", fieldType=" + fieldType);
            }

            String transkeyUuid = XSSValidater.getValideRequstParam(request, "transkeyUuid");

            HttpSession session = request.getSession();


			/************TRANSKEY에서 설정 정보를 읽어오기 위하여 서버의 실제 경로를 가져오는 코드*************/
			String path = realPath + configMap.get(keyboardType);
			// A missing type is only logged, and the path then ends in "null".
			if (configMap.get(keyboardType) == null) {
				System.out.println("TransKey error: There is no such keyboard type defined: " + keyboardType);
			}
            /** Allocate a virtual keyboard to the specified client. **/
            keyboard = TransKey.allocate(path, fieldType.equals("text"));

            if (isDebug) {
				System.out.println("Transkey Log session ID :" + session.getId());
				System.out.println("keyboard = " + keyboard);
				System.out.println("keyboard index = " + keyboard.getIndex());
			}
            if (isDebug) {
				System.out.println("transkeyUuid = " + transkeyUuid);
			}
            try {
				// Storage failures are only logged, and the client still gets a success reply.
				this.getTraskeySessionData().addUserTranskeyKeyboard( request, response, transkeyUuid, name, keyboard );
				this.getTraskeySessionData().addTranskeyInput( request, response, transkeyUuid, name, inputName);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // With no talkBack parameter the reply is "true". With talkBack present but not "true"
            // it is "false", and with "true" it is the dummy index.
            String dummyIndex = "false";
            if (talkBack != null) {

                /*
                 * Get a dummy index - an index of the virtual keyboard which was mapped to the location of the button
                 * for talkback mode.
                 */

                if ("true".equals(talkBack)) {
                    dummyIndex = TransKey.getDummyIndex(keyboard);
                }
                response.setContentType("text/javascript");
                response.getWriter().write(dummyIndex);

            } else {

                response.setContentType("text/javascript");
                response.getWriter().write("true");
            }

        } catch (Exception e) {
            // This is wrapped so that service's catch redirects to the error page.
            throw new ServletException(e);

        }

		if (isDebug) {
			System.out.println("---------------------Transkey Log : allocation-----------------------");
		}
    }

    /**
     * The <code>getKey</code> function handles a getKey request sent by the client. For the request, it creates an
     * image for a specific state of a virtual keyboard and sends this image to the client through
     * <code>response</code>. A state of a virtual keyboard should be one of lower-case state, upper-case state,
     * special-character state or single state.
     * 
     * @param request the HttpServletRequest object
     * @param response the HttpServletResponse object
     * @exception XSSValueExpection xss
     */
    private void getKey(HttpServletRequest request, HttpServletResponse response) throws XSSValueExpection {
        Keyboard keyboard = null;

        String name = XSSValidater.getValideRequstParam(request, "name");
        String keyType = XSSValidater.getValideRequstParam(request, "keyType");

        if (name == null) {
            System.out.println("TransKey error: op=getKey, name=" + name);
        }

        HttpSession session = request.getSession();
        String transkeyUuid = XSSValidater.getValideRequstParam(request, "transkeyUuid");
        try {
        	keyboard = this.getTraskeySessionData().getUserTranskeyKeyboard( request, response, transkeyUuid, name );
		} catch (Exception e1) {
			e1.printStackTrace();
		}

        if (keyboard == null) {
            System.out.println("TransKey error: Virtual keyboard is not allocated yet.(keyboard == null)");
        }

        if (isDebug) {
			System.out.println("---------------------Transkey Log : getKey-----------------------");
			System.out.println("Transkey Log session ID :" + session.getId());
			System.out.println("(Transkey Log : getKey)name = " + name + " transkeyUuid = " + transkeyUuid
					+ ", keyboard = " + keyboard + " , keyType = " + keyType);
			System.out.println("---------------------Transkey Log : getKey-----------------------");
		}

        OutputStream os = null;

        try {
            // Images are cached for one hour: 60 * 60 = 3600 seconds for max-age and 3,600,000 ms
            // added for Expires.
            response.setHeader("Cache-Control", "max-age=" + 60 * 60);
            response.setDateHeader("Expires", System.currentTimeMillis() + 60 * 60 * 1000);
            response.setDateHeader("Last-Modified", System.currentTimeMillis());
            response.setHeader("Content-Type", "image/png");

            os = response.getOutputStream();
            // An unrecognised keyType writes no image, but the headers are still set and the
            // stream is closed, giving an empty PNG response.
            if ("lower".equals(keyType)) {
                TransKey.writeLowerCaseKeyboard(keyboard, os);
            } else if ("upper".equals(keyType)) {
                TransKey.writeUpperCaseKeyboard(keyboard, os);
            } else if ("special".equals(keyType)) {
                TransKey.writeSpecialCaseKeyboard(keyboard, os);
            } else if ("single".equals(keyType)) {
                TransKey.writeKeyboard(keyboard, os);
            }

            os.close();
        } catch (IOException e) {
            e.printStackTrace();

        }
    }

    /**
     * The <code>getKeyCoordinate</code> function allocates a keyboard of the given type and returns a script that
     * builds an array of its keys with their names and bounding points.
     * 
     * @param keyboardType the keyboard type configured in the config map
     * @return the script text, or an empty string on error
     */

    private String getKeyCoordinate(String keyboardType) {
        StringBuffer sb = new StringBuffer();
        String realPath = (getServletContext().getRealPath("/"));
        try {
            if (isDebug) {
				System.out.println("---------------------Transkey Log : getKeyCoordinate-----------------------");
			}

			String path = realPath + configMap.get(keyboardType);
			if (configMap.get(keyboardType) == null) {
				System.out.println("TransKey error: There is no such keyboard type defined: " + keyboardType);
			}
            // A fresh keyboard is allocated only to read its key layout; it is not stored for the
            // session.
            Keyboard keyboard = TransKey.allocate(path, false);
			Vector mapping = TransKey.getMapping(keyboard);
			String end = "\n";
            sb.append("var " + keyboardType + " = new Array();" + end);
            for (int i = 0; i < mapping.size(); i++) {
                Key key = (Key) mapping.get(i);
                sb.append("var key = new Key();" + end);
                sb.append("key.name = ");
                sb.append("\"");
                // Only names longer than one character are written; a one-character or empty name
                // becomes "", so "ab" is sent as "ab" but "a" is sent as "". A null name throws
                // inside the try, and the partial script built so far is returned.
                if (key.name.length() > 1)
					sb.append(key.name);
                else
					sb.append("");
                sb.append("\";" + end);
                // Each key's vertices are emitted in order, npoints of them.
                for (int k = 0; k < key.bounds.npoints; k++) {
                    sb.append("key.addPoint(");
                    sb.append(key.bounds.xpoints[k]);
                    sb.append(", ");
                    sb.append(key.bounds.ypoints[k] + ");" + end);
                }
                sb.append(keyboardType + ".push(key);" + end);
            }

        } catch (Exception e) {
            // On error the text already appended is returned; it may be empty or partial.
            if (isDebug) {
				e.printStackTrace();
			}
        }
        if (isDebug) {
			System.out.println("---------------------Transkey Log : getKeyCoordinate-----------------------");
		}

		return sb.toString();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.GenericServlet.destroy()
     */
    @Override
    public void destroy() {
        super.destroy();
    }

}
