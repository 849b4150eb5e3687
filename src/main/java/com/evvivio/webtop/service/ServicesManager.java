package com.evvivio.webtop.service;

import com.evvivio.webtop.ServiceManifest;
import com.evvivio.webtop.UserProfile;
import com.evvivio.webtop.WebTopApp;
import com.evvivio.webtop.bol.OUpgradeStmt;
import com.evvivio.webtop.dal.UpgradeStatementsDb;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Services' manifests and what's-new pages (manifest.properties and whatsnew.html in the package of the
 * service's class; com/evvivio/webtop for main), and the run of database upgrade statements.
 */
public class ServicesManager {
	private final WebTopApp wta;
	private final HashMap<String, ServiceManifest> manifests = new HashMap<>();
	
	public ServicesManager(WebTopApp wta) {
		this.wta = wta;
	}
	
	private String getResourcePath(String serviceId, String name) throws SQLException {
		if (serviceId.equals("main")) return "/com/evvivio/webtop/" + name;
		try (Connection con = wta.getMainConnection(); PreparedStatement stmt = con.prepareStatement("select classname from serviceclasses where name=?")) {
			stmt.setString(1, serviceId);
			try (ResultSet rs = stmt.executeQuery()) {
				if (!rs.next()) return null;
				return "/" + StringUtils.substringBeforeLast(rs.getString("classname"), ".").replace('.', '/') + "/" + name;
			}
		}
	}
	
	private InputStream openResource(String serviceId, String name) throws SQLException {
		String path = getResourcePath(serviceId, name);
		return (path == null) ? null : ServicesManager.class.getResourceAsStream(path);
	}
	
	/** The service's manifest, or null for an unknown service. */
	public synchronized ServiceManifest getManifest(String serviceId) {
		if (!manifests.containsKey(serviceId)) {
			try (InputStream is = openResource(serviceId, "manifest.properties")) {
				if (is == null) return null;
				Properties props = new Properties();
				props.load(is);
				manifests.put(serviceId, new ServiceManifest(props));
			} catch (IOException | SQLException ex) {
				WebTopApp.logger.error("Unable to read the manifest of " + serviceId, ex);
				return null;
			}
		}
		return manifests.get(serviceId);
	}
	
	/** Whether the service's version differs from the one the user last saw (user setting &lt;service&gt;.whatsnew.version). */
	public boolean hasToShowWhatsnew(String serviceId, UserProfile profile) {
		ServiceManifest manifest = getManifest(serviceId);
		if (manifest == null) return false;
		return !manifest.getVersion().equals(wta.getSettingsManager().getUserSetting(profile, serviceId, "whatsnew.version"));
	}
	
	public void updateWhatsnewVersion(String serviceId, UserProfile profile) {
		wta.getSettingsManager().setUserSetting(profile, serviceId, "whatsnew.version", getManifest(serviceId).getVersion());
	}
	
	/** The service's what's-new page; empty when there is nothing new and full is false. */
	public String getWhatsnew(String serviceId, UserProfile profile, boolean full) throws Exception {
		if (!full && !hasToShowWhatsnew(serviceId, profile)) return "";
		try (InputStream is = openResource(serviceId, "whatsnew.html")) {
			return (is == null) ? "" : IOUtils.toString(is, StandardCharsets.UTF_8);
		}
	}
	
	/**
	 * Runs an upgrade statement on the main database and stores its status: OK, or on failure
	 * WARNING when errors are ignored, else ERROR. Answers whether the upgrade may go on.
	 */
	public boolean executeUpgradeStatement(OUpgradeStmt item, boolean ignoreErrors) throws SQLException {
		boolean goOn = true;
		try (Connection con = wta.getMainConnection(); Statement stmt = con.createStatement()) {
			stmt.execute(item.statement);
			item.status = "OK";
			item.runMessage = null;
		} catch (SQLException ex) {
			item.status = ignoreErrors ? "WARNING" : "ERROR";
			item.runMessage = ex.getMessage();
			goOn = ignoreErrors;
		}
		store(item);
		return goOn;
	}
	
	public void skipUpgradeStatement(OUpgradeStmt item) throws SQLException {
		item.status = "SKIPPED";
		item.runMessage = null;
		store(item);
	}
	
	private void store(OUpgradeStmt item) throws SQLException {
		item.runTimestamp = new Date();
		try (Connection con = wta.getMainConnection()) {
			UpgradeStatementsDb.update(con, item);
		}
	}
}
