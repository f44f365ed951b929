/*
 * Holds one domain row read from a JDBC ResultSet: the constructor passes itself to
 * ResultSetEntityFactory, which copies each column into the public field with the same name, and
 * the getters then return those values as they stand. The fields fall into groups by name prefix
 * (saml_, nt_ with admin_, ad_) plus key, limit and registration fields. toString gives a one-line
 * text form.
 */
package com.belnovia.data;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class Domain {

    /**
     * Field names and types form the mapping contract with the query: each name must match a
     * column name exactly, and each type must accept the value the factory reads for that column's
     * SQL type (BIGINT through getLong, INTEGER, SMALLINT or TINYINT through getInt). Renaming a
     * field makes loading its column throw RuntimeException.
     */
    public long id_domain;
    public String code;
    public String name;
    public String ddname;
    public int minpin;
    public int valid;
    public int maxbads;
    public int maxoffs;
    /**
     * Filled from a BIT or BOOLEAN column through getBoolean. An INTEGER column with this name
     * would fail, because an Integer cannot be assigned to a boolean field.
     */
    public boolean lockrequired;
    public long clients_allowed;
    public int use_saml;

    public String saml_idp_url;
    public int saml_assertion_timelimit;

    public int tacacs;
    public int maxattempts;
    /**
     * Filled from a BINARY, VARBINARY, LONGVARBINARY or ARRAY column through getBytes. The getters
     * return this same array, so a caller that changes it changes this object.
     */
    public byte[] publickey;
    public byte[] privatekey;
    /**
     * Filled from a TIMESTAMP column through getTimestamp.
     */
    public Timestamp creation;
    public String reset_domain;
    
    public String nt_host;
    public String admin_user;
    public String admin_passwd;
    public String nt_domain_name;
    
    public boolean deleted;
    public String registered_url;
    public String registered_url_hash;
    
    public int use_ad;
    public String ad_host;
    public String ad_basedn;
    public String ad_principal;
    public String ad_credentials;
    
    public int is_ad_reset;
    
    public int otp_complexity;
    
    

    /**
     * A column absent from the result set leaves its field at the Java default (0, false or null),
     * and columns of SQL types the factory does not handle are skipped. A name or type mismatch
     * surfaces as a RuntimeException that names the column and its SQL type code.
     */
    public Domain(ResultSet rs) throws SQLException, NoSuchFieldException, IllegalAccessException{
        ResultSetEntityFactory.getEntitiy(this, rs);
    }

    public long getId_domain() {
        return id_domain;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDdname() {
        return ddname;
    }

    public int getMinpin() {
        return minpin;
    }

    public int getValid() {
        return valid;
    }

    public int getMaxbads() {
        return maxbads;
    }

    public int getMaxoffs() {
        return maxoffs;
    }

    public boolean getLockrequired() {
        return lockrequired;
    }

    public long getClients_allowed() {
        return clients_allowed;
    }

    public int getUse_saml() {
        return use_saml;
    }

    public String getSaml_idp_url() {
        return saml_idp_url;
    }

    public int getSaml_assertion_timelimit() {
        return saml_assertion_timelimit;
    }

    public int getTacacs() {
        return tacacs;
    }

    public int getMaxattempts() {
        return maxattempts;
    }

    public byte[] getPublickey() {
        return publickey;
    }

    public byte[] getPrivatekey() {
        return privatekey;
    }

    public Timestamp getCreation() {
        return creation;
    }

    public String getReset_domain() {
        return reset_domain;
    }

	public String getNt_host() {
		return nt_host;
	}

	public String getAdmin_user() {
		return admin_user;
	}

	public String getAdmin_passwd() {
		return admin_passwd;
	}

	public String getNt_domain_name() {
		return nt_domain_name;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public String getRegistered_url() {
		return registered_url;
	}

	public String getRegistered_url_hash() {
		return registered_url_hash;
	}
	
	public int getUse_ad() {
		return use_ad;
	}

	public String getAd_host() {
		return ad_host;
	}

	public String getAd_basedn() {
		return ad_basedn;
	}

	public String getAd_principal() {
		return ad_principal;
	}

	public String getAd_credentials() {
		return ad_credentials;
	}

	public int getIs_ad_reset() {
		return is_ad_reset;
	}
	
	public int getOtp_complexity() {
		return otp_complexity;
	}

	@Override
	public String toString() {
		// The keys appear only as byte counts, so their contents never enter the text; both arrays
		// must be non-null here because their length is read.
		return "Domain{" +
				"id_domain=" + id_domain +
				", code='" + code + '\'' +
				", name='" + name + '\'' +
				", ddname='" + ddname + '\'' +
				", minpin=" + minpin +
				", valid=" + valid +
				", maxbads=" + maxbads +
				", maxoffs=" + maxoffs +
				", lockrequired=" + lockrequired +
				", clients_allowed=" + clients_allowed +
				", use_saml=" + use_saml +
				", saml_idp_url='" + saml_idp_url + '\'' +
				", saml_assertion_timelimit=" + saml_assertion_timelimit +
				", tacacs=" + tacacs +
				", maxattempts=" + maxattempts +
				", publickey=" + publickey.length + " bytes" +
				", privatekey=" + privatekey.length + " bytes" +
				", creation=" + creation +
				", reset_domain='" + reset_domain + '\'' +
				", nt_host='" + nt_host + '\'' +
				", admin_user='" + admin_user + '\'' +
				", admin_passwd='" + admin_passwd + '\'' +
				", nt_domain_name='" + nt_domain_name + '\'' +
				", deleted=" + deleted +
				", registered_url='" + registered_url + '\'' +
				", registered_url_hash='" + registered_url_hash + '\'' +
				", use_ad=" + use_ad +
				", ad_host='" + ad_host + '\'' +
				", ad_basedn='" + ad_basedn + '\'' +
				", ad_principal='" + ad_principal + '\'' +
				", ad_credentials='" + ad_credentials + '\'' +
				", is_ad_reset=" + is_ad_reset +
				", otp_complexity=" + otp_complexity +
				'}';
	}
}
