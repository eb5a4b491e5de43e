import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.nio.ByteBuffer;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import org.usb4java.Context;
import org.usb4java.Device;
import org.usb4java.DeviceDescriptor;
import org.usb4java.DeviceHandle;
import org.usb4java.DeviceList;
import org.usb4java.LibUsb;
import org.usb4java.LibUsbException;

public class JFrame1 {

	//stworzenie typu shared, dzieki czemu beda widoczne w callbackach
	public boolean vCzyUSBASP;
	public Device USBASPDevice;
	public Context USBASPContext;
	
	//opoznienie timera LED w ms
	public int vtimer = 100;
	//komendy USBASP (bRequest)
	public Byte USBASP_I2C_BITBANG_ON = 0x7c;
	public Byte USBASP_I2C_BITBANG_OFF = 0x7d;
	public Byte USBASP_I2C_SDA_HI = 0x7e;
	public Byte USBASP_I2C_SDA_LO = 0x7f;
	public Byte USBASP_I2C_SCL_HI = (byte) 0x80;
	public Byte USBASP_I2C_SCL_LO = (byte) 0x81;


	
	private JFrame frame;
	private JTextField txtCzyJestUsbasp;
	private JTextField textResult;
	
	//pierwszy timer, wywolywany co 1 sekunde, sprawdzajacy czy jest podepniety USBASP
	/*
	 * Logika dzialania:
	 * 1. wywolaj procedure wykrywania USBASP
	 * 2. zmienna vCzyUSBASP jest typu boolean, wiec jesli jest true 
	 * znaczy ze USBASP zostal znaleziony, jak false, to go nie ma
	 */
	Timer timer = new Timer(1000, new ActionListener() {
	public void actionPerformed(ActionEvent e) {

		// Detection runs on the Swing thread, so a slow USB scan freezes the window.
		vCzyUSBASP = znajdzUSBASP();
		//zaaktualizuj labelke z informacja o USBASP
		//jak jest podepniety USBASP, labelka jest zielona i ma tekst 'ATBUSBASP wykryty'
		//jesli nie, to jest rozowa i ma tekst 'brak ATBUSBASP'
		if (vCzyUSBASP) {
			txtCzyJestUsbasp.setBackground(Color.GREEN);
			txtCzyJestUsbasp.setText("ATBUSBASP wykryty");	
		} else {
	    	txtCzyJestUsbasp.setBackground(Color.PINK);
			txtCzyJestUsbasp.setText("brak ATBUSBASP");
		}

	}
	});
	
	
	//deklaracja timera migania LED
	Timer timerLED = new Timer(vtimer, new ActionListener() {

		public void actionPerformed(ActionEvent e) {
    		
    	//jesli okienko ma kolor 'menu' znaczy ze LED zapalamy
    	if (textResult.getBackground() == SystemColor.menu) {
	    	//wysylanie kolejnych komend (zadeklarowane globalnie, czyli na poczatku widoczne)
	    	sendCMD(USBASP_I2C_SDA_LO);
	    	sendCMD(USBASP_I2C_SCL_HI);
	    	textResult.setBackground(Color.GREEN);
    	//wygaszenie
    	} else {
    	textResult.setBackground(SystemColor.menu);
    	sendCMD(USBASP_I2C_SDA_HI);
    	sendCMD(USBASP_I2C_SCL_LO);

	}
		
		
	}
	});	
	
	
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					JFrame1 window = new JFrame1();
					window.frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public JFrame1() {
		// Initialize first so the timer callbacks never see null text fields.
		initialize();

    	//start timera sprawdzajacego co sekunde, czy USBASP jest podlaczony
    	timer.start();  
		
		
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		frame = new JFrame();
		frame.setBounds(100, 100, 450, 300);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().setLayout(null);
		
		JLabel lblPinakaV = new JLabel();
		lblPinakaV.setText("tester API USBASP in JAVA");
		lblPinakaV.setHorizontalAlignment(SwingConstants.RIGHT);
		lblPinakaV.setBounds(268, 0, 156, 14);
		frame.getContentPane().add(lblPinakaV);
		
		txtCzyJestUsbasp = new JTextField();
		txtCzyJestUsbasp.setText("CZY JEST USBASP?");
		txtCzyJestUsbasp.setHorizontalAlignment(SwingConstants.CENTER);
		txtCzyJestUsbasp.setFont(new Font("Tahoma", Font.BOLD, 12));
		txtCzyJestUsbasp.setEditable(false);
		txtCzyJestUsbasp.setColumns(10);
		txtCzyJestUsbasp.setBackground(Color.PINK);
		txtCzyJestUsbasp.setBounds(278, 227, 156, 35);
		frame.getContentPane().add(txtCzyJestUsbasp);
		
		JButton btnstart = new JButton("start");
		btnstart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The timer starts before BITBANG_ON is sent, so the first toggle may follow a
				// delay no shorter than the current scrollbar value.
				timerLED.start();
		    	sendCMD(USBASP_I2C_BITBANG_ON);
			}
		});
		btnstart.setBounds(101, 71, 89, 23);
		frame.getContentPane().add(btnstart);
		
		
		
		JButton btnstop = new JButton("stop");
		btnstop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				//jesli nacisne przycisk, to timer przestaje dzialac
				timerLED.stop();
		    	sendCMD(USBASP_I2C_BITBANG_OFF);
				// Resetting to menu makes the next start begin with the LED-on branch.
				textResult.setBackground(SystemColor.menu);
			}
		});
		btnstop.setBounds(230, 71, 89, 23);
		frame.getContentPane().add(btnstop);
		
		textResult = new JTextField();
		textResult.setText("1");
		textResult.setHorizontalAlignment(SwingConstants.CENTER);
		textResult.setFont(new Font("Tahoma", Font.BOLD | Font.ITALIC, 11));
		textResult.setEditable(false);
		textResult.setColumns(10);
		//wartosc domyslna
		textResult.setBackground(SystemColor.menu);
		textResult.setBounds(0, 132, 49, 17);
		frame.getContentPane().add(textResult);
		
		JScrollBar scrollBar = new JScrollBar();
		scrollBar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				vtimer = e.getValue();
				timerLED.setDelay(vtimer);
				textResult.setText(Integer.toString(vtimer));
			}
		});
		scrollBar.setOrientation(JScrollBar.HORIZONTAL);
		// Minimum 1 keeps the Timer delay positive; the visible extent trims the highest reachable
		// value below 5000.
		scrollBar.setMinimum(1);
		scrollBar.setMaximum(5000);
		// Setting the value once the range is 1..5000 fires the listener at once, so the LED delay
		// becomes 1000 ms rather than vtimer's 100.
		scrollBar.setValue(1000);
		// Block increment 1 means paging moves by 1 ms, the same as an arrow step.
		scrollBar.setBlockIncrement(1);
		scrollBar.setBackground(Color.GRAY);
		scrollBar.setBounds(48, 132, 386, 17);
		frame.getContentPane().add(scrollBar);
	}
	
    //procedura szukania moduli USBASP
    //tutaj pod kazdym podlaczonym USB, robimy tak dlugo testowanie, az uzyskamy odpowiedz
    //czy moduł jest USBASP czy nie (ten sam numer VID i PID)
public boolean znajdzUSBASP() {
	// Runs every second from the timer, so a new libusb context is initialized on each tick, and
	// the device list below is read from it; the device and the context that the previous tick
	// kept for sendCMD are released first.
	if (USBASPDevice != null) LibUsb.unrefDevice(USBASPDevice);
	if (USBASPContext != null) LibUsb.exit(USBASPContext);
	USBASPDevice = null;
	USBASPContext = null;
	Context context = new Context();
    int result = LibUsb.init(context);
    if (result != LibUsb.SUCCESS) throw new LibUsbException("Unable to initialize libusb.", result);
    USBASPContext = context;
    
    // Read the USB device list
    DeviceList list = new DeviceList();
    result = LibUsb.getDeviceList(context, list);
    if (result < 0) throw new LibUsbException("Unable to get device list", result);

    try
    {
        // Iterate over all devices and scan for ATBUSBASP
        for (Device device: list)
        {
            DeviceDescriptor descriptor = new DeviceDescriptor();
            result = LibUsb.getDeviceDescriptor(device, descriptor);
            // One unreadable descriptor aborts the whole scan with an exception instead of
            // skipping that device.
            if (result != LibUsb.SUCCESS) throw new LibUsbException("Unable to read device descriptor", result);

            // A device counts as USBASP only when both vendor 0x16C0 and product 0x05DC match; the
            // first match wins and later devices are not checked.
            if (descriptor.idVendor() == 0x16C0 
                && descriptor.idProduct() == 0x05DC)
            {
		    	USBASPDevice = device;
		    	return true;
            }
        }
    }

    finally
    {
        // The reference taken here keeps the matched device valid, until the next tick, after the
        // list is freed with the references it holds
        if (USBASPDevice != null)
            LibUsb.refDevice(USBASPDevice);
        // Ensure the allocated device list is freed
        LibUsb.freeDeviceList(list, true);
        
    }
    // Reached only when no device matched, so sendCMD afterwards finds no device.
    USBASPDevice = null;
 	return false;

  }


	
	 public void sendCMD (byte request)
	 {
	 
	 /* Open the device */
     DeviceHandle handle = new DeviceHandle();
     // Each command opens and closes the device again, so every LED toggle costs two open/close
     // cycles.
     // With no device, or one that can't be opened, the LED timer stops, so the failure is thrown
     // once and not on every tick.
     int result = USBASPDevice == null ? LibUsb.ERROR_NO_DEVICE : LibUsb.open(USBASPDevice, handle);
     if (result != LibUsb.SUCCESS) {
    	 timerLED.stop();
    	 throw new LibUsbException("Unable to open USB device", result);
     }
	 
        try
        {
            // Use device handle here
            // Prepare 8 byte buffer for the transfer
            ByteBuffer buffer = ByteBuffer.allocateDirect(8);
            // The 8-byte buffer is only a placeholder; as an OUT transfer with wValue and wIndex
            // 0, the command is carried entirely by bRequest.
            LibUsb.controlTransfer(handle,
                (byte)(LibUsb.REQUEST_TYPE_VENDOR | LibUsb.RECIPIENT_DEVICE | LibUsb.ENDPOINT_OUT), //bmRequestType (od hosta do device) 
                request, //bRequest, czyli to co chcemy wyslac
                (short) 0x0000, //wValue
                (short) 0x0000, //wIndex (again leave this 0) 
                buffer,// wLength - jesli bylby to receive to by podac jakis bufor, ale tak zadne dane nie sa przeciez zwracane 
                0 //timeout - jesli 0, to czeka sobie tak dlugo jak potrzebuje

                );
            
        }

        finally
        {
            // Ensure the handle is always closed
            LibUsb.close(handle);
        }
	 }	





}
