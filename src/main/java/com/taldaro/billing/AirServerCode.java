/*
 * Maps numeric AIR response codes to enum constants, each carrying a string response code and a
 * message; getByErrorId turns the code text from a reply into a constant.
 */
package com.taldaro.billing;

public enum AirServerCode {
	
	ERR_SERVER_FAILED(-1,"7","Unknown error in AIR server."),
	ERR_INVALID_MSISDN(102,"4","Invalid MSISDN."),
	ERR_NO_BALANCE(124,"2","No balance to deduct."),
	ERR_INVALID_PARAM(100,"5","Invalid Amount value."),
	
	ERR_SERVER_UNKNOWN_MSISDN(-3010,"8","AIR server error,"),
	
	
	
	RESP_SUCCESS(0,"0","");
	
	
	
	
	
	private int error;
	private String respCode;
	private String codeText;
	
	
	
	private AirServerCode(int error, String respCode, String codeText) {
		this.error = error;
		this.respCode = respCode;
		this.codeText = codeText;
	}



	


	public int getError() {
		return error;
	}



	public String getRespCode() {
		return respCode;
	}



	public String getCodeText() {
		return codeText;
	}



	/**
	 * Unparsable text becomes -1, and both it and any unlisted code fall back to
	 * ERR_SERVER_FAILED; e.g. "124" gives ERR_NO_BALANCE and "999" gives ERR_SERVER_FAILED.
	 */
	public static AirServerCode getByErrorId(String id){
		
		int _id  = -1;
		
		
		
		try {
			_id =Integer.parseInt(id);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		
		AirServerCode code = ERR_SERVER_FAILED;
		
		switch (_id) {
		case 0:
			code = RESP_SUCCESS;
			break;
		case 100:
			code= ERR_INVALID_PARAM; 
			break;
		case 102:
			code= ERR_INVALID_MSISDN; 
			break;	
		case 124:
			code=  ERR_NO_BALANCE;
			break;	
			
		case -3010:
			code=  ERR_SERVER_UNKNOWN_MSISDN ;
			
			break;	
			
		}

		return code;
		
		
	}
	

}
