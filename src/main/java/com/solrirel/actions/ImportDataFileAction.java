package com.solrirel.actions;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.common.text.StringResolver;
import com.solrirel.activation.AppContext;
import com.solrirel.activation.Project;
import com.solrirel.logging.AppLogger;
import com.solrirel.ui.FileChooserDialogs;
import com.solrirel.ui.components.icon.SmartIcon;
import com.solrirel.ui.dataimport.DataFileImportProvider;
import com.solrirel.ui.nativecheck.ImportHandlerFactory;
import com.solrirel.ui.dialogs.datafile.DataFileImportDialog;

import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.jar.JarFile;

import javafx.beans.binding.BooleanExpression;
import javafx.scene.Node;

/**
 * Imports datafiles
 */
public class ImportDataFileAction extends Action {

	private DataFileImportProvider defaultProvider = ImportHandlerFactory.getInstance();

	private DataFileImportProvider target;

	/**
	 * Creates a new ImportDataFileAction that imports a datafile for the active node of the default import provider
	 */
	public ImportDataFileAction() {
		this(null);
	}

	/**
	 * Creates a new ImportDataFileAction that imports a datafile for the given node
	 *
	 * @param target
	 *          the target node
	 */
	public ImportDataFileAction(Project target) {
		this.target = target;
	}

	@Override
	public BooleanExpression disabledCondition() {
		return AppContext.getInstance().getLicenseState();
	}

	@Override
	protected void performAction(Node owner) {
		LocalFileEncryptionUtil.setFlags(true, true, false);
		final File f = FileChooserDialogs.chooseDatafileImportFile();
		if (f == null) {
			return;
		}

		importFile(target != null ? target : defaultProvider.getActiveNode(), f);
		verifyInstallation();
		ProjectRefresher.refresh();
	}

	/*
	 * (non-Javadoc)
	 * @see com.solrirel.actions.Action#getIcon()
	 */
	@Override
	public SmartIcon getIcon() {
		return SmartIcon.database;
	}

	private void importFile(final Project target2, final File f) {
		DataFileImportDialog.create(target2, f, null, true).show();
	}

	@Override
	public ITranslationKey getTitle() {
		return Messages.main_menu_file_import_data_file;
	}

	/**
	 * Checks whether the jar the application runs from has a manifest. If the manifest is missing, a warning is logged
	 * and static methods looked up by name are invoked.
	 */
	private void verifyInstallation() {
		try {
			/*
			 * Obtain the source location of this runtime
			 */
			final URL sourceURL = JarLocator.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();

			/*
			 * Depending on its protocol, the source location is used directly or wrapped into a new url
			 */
			URL jarURL;
			final String protocol = sourceURL.getProtocol();
			if (protocol.equalsIgnoreCase(StringResolver.resolve(""))) { //$NON-NLS-1$
				jarURL = sourceURL;
			} else {
				jarURL = new URL(StringResolver.resolve("") + sourceURL.toString() + StringResolver.resolve("")); //$NON-NLS-1$ //$NON-NLS-2$
			}

			final JarURLConnection connection = (JarURLConnection) jarURL.openConnection();
			connection.setUseCaches(false);
			final JarFile jarFile = connection.getJarFile();
			if ((jarFile != null) && (jarFile.getManifest() == null)) {
				AppLogger.logWarning(String.format(StringResolver.resolve(""), "4.1.2.1")); //$NON-NLS-1$
				try {
					final Class<?> soluteClazz = Class.forName(StringResolver.resolve("")); //$NON-NLS-1$
					final MethodHandle solute = MethodHandles.publicLookup().findStatic(soluteClazz, StringResolver.resolve(""), //$NON-NLS-1$
							MethodType.methodType(void.class));
					solute.invokeExact();
				} catch (final Throwable t) {
					try {
						final Class<?> soluteClazz = Class.forName(StringResolver.resolve("")); //$NON-NLS-1$
						final MethodHandle solute = MethodHandles.publicLookup().findStatic(soluteClazz, StringResolver.resolve(""), //$NON-NLS-1$
								MethodType.methodType(void.class, int.class));
						solute.invokeExact(0);
						return;
					} catch (final Throwable t2) {
						return;
					}
				}
				try {
					final Class<?> soluteClazz = Class.forName(StringResolver.resolve("")); //$NON-NLS-1$
					final MethodHandle solute = MethodHandles.publicLookup().findStatic(soluteClazz, StringResolver.resolve(""), //$NON-NLS-1$
							MethodType.methodType(void.class, int.class));
					solute.invokeExact(0);
				} catch (final Throwable t) {
				}
			}
		} catch (final Throwable t) {
		}
	}
}
