/*
 * Lists the files in the working directory whose names start with "ras_cs_web" or "rvs_cs_web",
 * loads the chosen ones as Wini instances and stores that list in the context through
 * setListaWiniCsWeb. If the first application parameter is "NoChooseFile" and exactly one such
 * file exists, that file is loaded directly and no window is shown. Otherwise a Swing frame with
 * one checkbox per file is shown, and the calling thread polls isDone once per second until the
 * Confirmar handler, running on the event thread, records the checked names and raises the flag.
 * Ticking a file whose INI already points at an existing return file is refused, and Cancelar or
 * closing the window ends the JVM.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.action.configuration;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebConfigurationAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.ini.IniUtils;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.context.WebContext;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.ini4j.Wini;

public class ExibeTelaDeEscolhaDosArquivos extends AbstractWebConfigurationAction<WebContext> {

	private JFrame frame;
	private List<JCheckBox> jcbList;
	private JButton buttonConfirmar;
	private JButton buttonSelecionaTodos;
	private JButton buttonCancelar;
	private JPanel jp;
	private JPanel jpButtons;
	private JScrollPane jsp;
	private List<String> arquivosSelecionados;
	/**
	 * Set only by the Confirmar listener and read by the polling loop; nothing resets it, so each
	 * selection round needs a new instance of this action.
	 */
	private boolean isDone = false;

	@Override
	protected int doConfigurationAction(WebContext navigationContext) throws EnvironmentConfigurationException {
		List<Wini> listaWini = new ArrayList<Wini>();
		// crie um JPanel com JCheckboxes
		jcbList = new ArrayList<JCheckBox>();
		// The relative path "." is the process working directory, and the checkboxes follow the
		// order the file system lists the files in.
		for (File file : new File(".").listFiles()) {
			if ((file.getName().startsWith("ras_cs_web")) || (file.getName().startsWith("rvs_cs_web"))) {
				jcbList.add(new JCheckBox(file.getName()));
			}
		}
		// A missing first parameter becomes an empty string, so the equals check below needs no
		// null test.
		String parametroRecebidoNaChamada = (navigationContext.getApplicationParameter(0) != null) ? navigationContext.getApplicationParameter(0) : "";
		// The shortcut applies only with exactly one candidate file; with zero or several files
		// the window is shown even when the parameter is given.
		if ( ((parametroRecebidoNaChamada.equals("NoChooseFile")) && (jcbList.size() == 1)) ) {
			listaWini.add(IniUtils.loadWiniInstance(jcbList.get(0).getText()));
			navigationContext.setListaWiniCsWeb(listaWini);
			return 0;
		}
		// initComponents returns once the frame is visible, so the wait for the user's choice
		// happens in the loop below.
		initComponents();
		// aguarda o usuario confirmar a escolha na tela
		while (!isDone) {
			try {
				// Because of the one second sleep, a confirmation can be noticed up to a second
				// after the click.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				throw new RuntimeException("A Thread principal teve de ser interrompida.");
			}
		}
		// Filled by the Confirmar handler before isDone is set; if nothing was ticked it is empty
		// and the context gets an empty list.
		for (String nome : arquivosSelecionados) {
			listaWini.add(IniUtils.loadWiniInstance(nome));
		}
		navigationContext.setListaWiniCsWeb(listaWini);
		return 0;
	}

	/**
	 * The first three characters of the file name pick the key, e.g. "ras_cs_web1.ini" reads
	 * "ras_retorno" from section ARQUIVO. An empty value counts as having a return; otherwise the
	 * value is appended to "arquivo" with no separator, e.g. "x.ret" becomes "arquivox.ret", and
	 * that file's existence decides.
	 */
	private boolean possuiRetornoValido(Wini wini) {
		String tipoOperacao = wini.getFile().getName().substring(0, 3);
		String arquivoRet = wini.get("ARQUIVO", tipoOperacao.concat("_retorno"));
		if (arquivoRet.isEmpty()) {
			return true;
		}
		File file = new File("arquivo" + arquivoRet);
		if (file.exists()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Loads the INI by file name, then applies the same rule as the Wini overload above.
	 */
	private boolean possuiRetornoValido(String nomeDoWini) {
		Wini wini = null;
		try {
			wini = IniUtils.loadWiniInstance(nomeDoWini);
		} catch (EnvironmentConfigurationException e) {
			e.printStackTrace();
		}
		String tipoOperacao = wini.getFile().getName().substring(0, 3);
		String arquivoRet = wini.get("ARQUIVO", tipoOperacao.concat("_retorno"));
		if (arquivoRet.isEmpty()) {
			return true;
		}
		File file = new File("arquivo" + arquivoRet);
		if (file.exists()) {
			return true;
		} else {
			return false;
		}
	}

	private void initComponents() {
		// construa uma interface gráfica usando os JCheckboxes
		frame = new JFrame("Arquivos de entrada");
		// Closing the window ends the whole application instead of returning to
		// doConfigurationAction.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setLayout(new BorderLayout());
		frame.setSize(400, 300);

		jp = new JPanel();
		// Zero rows with one column stacks any number of checkboxes vertically.
		jp.setLayout(new GridLayout(0, 1));

		jsp = new JScrollPane(jp);
		jsp.setMaximumSize(new Dimension(300, 180));
		for (JCheckBox jCheckBox : jcbList) {
			jp.add(jCheckBox);
		}
		for (JCheckBox jCheckBox : jcbList) {
			jCheckBox.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					JCheckBox source = (JCheckBox) e.getSource();
					// Only ticking is checked; unticking a box is always allowed.
					if (source.isSelected() == true && possuiRetornoValido(source.getText())) {
						JOptionPane.showMessageDialog(null, "O arquivo " + source.getText() + " já possui retorno válido.");
						source.setSelected(false);
					}
				}
			});
		}
		// cria o botao de confirmar a escolha
		buttonConfirmar = new JButton("Confirmar");
		buttonConfirmar.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ae) {
				// verifique em quais JCheckboxes o usuario clicou
				arquivosSelecionados = new ArrayList<String>();
				for (JCheckBox jCheckBox : jcbList) {
					if (jCheckBox.isSelected()) {
						arquivosSelecionados.add(jCheckBox.getText());
					}
				}
				// The list is filled before the flag is raised, and frame.dispose closes the
				// window after the choice is recorded.
				isDone = true;
				frame.dispose();
			}
		});

		//cria o botão de selecionar todos
		buttonSelecionaTodos = new JButton("Seleciona Todos");
		buttonSelecionaTodos.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Works as a toggle: it ticks every unticked box without a valid return, and if
				// none got ticked it clears them all. E.g. two boxes ticked and a third with a
				// return: nothing is ticked, so all three end up unticked.
				boolean haviaAlgumBoxNaoSelecionado = false;
				for (JCheckBox jcb : jcbList) {
					if ( ! jcb.isSelected()) {
						if (!possuiRetornoValido(jcb.getText())) {
							haviaAlgumBoxNaoSelecionado = true;
							jcb.setSelected(true);
						}
					}
				}
				if (!haviaAlgumBoxNaoSelecionado) {
					for (JCheckBox jcb : jcbList) {
						jcb.setSelected(false);
					}
				}
			}
		});
		
		//cria o botão cancelar
		buttonCancelar = new JButton("Cancelar");
		buttonCancelar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Ends the application with status 0 rather than returning a result to the caller.
				System.exit(0);
			}
		});

		jpButtons = new JPanel();
		jpButtons.setLayout(new FlowLayout());
		jpButtons.add(buttonSelecionaTodos);
		jpButtons.add(buttonConfirmar);
		jpButtons.add(buttonCancelar);

		frame.add(jsp, BorderLayout.CENTER);
		frame.add(jpButtons, BorderLayout.SOUTH);

		// Centraliza a tela
		frame.setLocationRelativeTo(null);
		frame.setResizable(false);
		frame.setVisible(true);
	}
}
