/*
 * Data object whose put stores the value and then reacts to MAP_IDCURRENTUSER. For a positive
 * numeric user id, the owner app builds the user id string, and if it has a user, that user's
 * levels and rights are copied into the MAP_SYS_ properties.
 */
package xone.runtime.core;

import xone.utils.NumberUtils;
import xone.utils.ObjUtils;

public class XoneCompany extends XoneDataObject {

	public XoneCompany(XoneDataCollection oColl){
		super(oColl);
	}
	
	@Override
	public void put(String ptrName, long lValue) throws Exception{
		// Boxing routes the long overload through the Object overload, so the logon handling runs
		// for both.
		this.put(ptrName,new Long(lValue));
	}

	@Override
	public void put(String ptrName, Object oValue) throws Exception{
		super.put(ptrName,oValue);
		
		if( ptrName.equals("MAP_IDCURRENTUSER") ){
			
			// Si ptrName es igual a la propiedad MAP_IDCURRENTUSER llamo a mi objeto
			// pasandole el ID del usuario
			if (ObjUtils.IsNumeric(oValue)) {
				long nId = NumberUtils.SafeToLong(oValue);
				if (nId > 0) {
					this.getOwnerApp().GenerateUserIdString(nId);
					if( this.getOwnerApp().getUser() != null ) {
						// Propiedades del usuario logueado 
						XoneDataObject oUser = this.getOwnerApp().getUser();
						SetPropertyValue("MAP_SYS_USERLEVEL1", oUser.get("%LEVEL1"));
						SetPropertyValue("MAP_SYS_USERLEVEL2", oUser.get("%LEVEL2"));
						Object oValLev3 = oUser.get("%LEVEL3");
						SetPropertyValue("MAP_SYS_USERLEVEL3", oValLev3);

						boolean esAdminUsuario = (ObjUtils.IsNumeric(oValLev3) && (NumberUtils.SafeToLong(oValLev3) != 0L));
						Object oDerechos = oUser.get("DERECHOS");
						long nUserDerechos = NumberUtils.SafeToLong(oDerechos);
						// The user is admin when level 3 is a non-zero number or when the low
						// eight bits of DERECHOS are all set. For example, 0x1FF masks to 0xFF and
						// makes the user admin, while 0x7F does not. The flag is stored as Long 1
						// or 0.
						esAdminUsuario = (nUserDerechos & 0xFF) == 0xFF ? true : esAdminUsuario;

						SetPropertyValue("MAP_SYS_DERECHOS", oDerechos);
						SetPropertyValue("MAP_SYS_USERISADMIN", new Long((esAdminUsuario ? 1 : 0)));
					}
				}
			}
			// Runs on every put of this property, even for a zero, negative or non-numeric id.
			this.getOwnerApp().OnLogon();
		}
	}
}
