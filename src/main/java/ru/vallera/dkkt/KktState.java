/*
 * Turns a KKT status response into an immutable snapshot. Response field 0 holds the fatal flags
 * and field 1 the current flags. The nested enum maps the known fatal bits to readable text.
 */
package ru.vallera.dkkt;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Value;
import ru.vallera.kkt.CommandResponse;

@Value
@Builder
public class KktState {
	// Смена открыта (бит 2 текущих флагов)
    boolean shiftOpen;
    // Фатальные признаки ошибки
    int fatalFlags;
    // Текущие флаги
    int currentFlags;
    /**
     * Holds the texts of the set fatal bits known to FatalStateDescription, joined by spaces. It
     * is empty when none of those bits is set.
     */
    String fataDescription;
    
    public static KktState fromCommand(CommandResponse response) {
    	final int FATAL_FLAGS = 0;
    	final int CURRENT_FLAGS = 1;
        // Field 0 is read twice: once as the raw flags and once to build the descriptions.
        KktState.KktStateBuilder result = KktState.builder()
                .shiftOpen(response.hasBit(CURRENT_FLAGS, 2))
                .fatalFlags(response.getInt(FATAL_FLAGS))
                .currentFlags(response.getInt(CURRENT_FLAGS))
                .fataDescription(KktState.FatalStateDescription.getFatalDescription(response.getInt(FATAL_FLAGS)));
        return result.build();
    }
    
    /**
     * Any set fatal bit counts here, including bits with no description such as 3, 4 or 7. So this
     * can be true while fataDescription is empty.
     */
    public boolean isErrorState() {
        return fatalFlags != 0;
    }
    
    enum FatalStateDescription{
    	NVR_CHECK_SUM_ERROR(0, "Неверная контрольная сумма NVR"), //Бит 0 Неверная контрольная сумма NVR 
    			CONFIG_CHECK_SUM_ERROR(1, "Неверная контрольная сумма в конфигурации"), //Бит 1 Неверная контрольная сумма в конфигурации
    			FN_CONNECTION_LOST(2, "Нет связи с ФН"), //Бит 2 Нет связи с ФН
    			DEVICE_NOT_AUTHORIZED(5, "ККТ не авторизовано"), //Бит 5 ККТ не авторизовано
    			FATAL_FN_ERROR(6, "Фатальная ошибка ФН"), //Бит 6 Фатальная ошибка ФН
    			SD_CARD_MISSING_OR_FAULTY(8, "SD карта отсутствует или неисправна"); //Бит 8 SD карта отсутствует или неисправна
    	
    	private int bit;
    	private String description;
    	
    	FatalStateDescription(int bit, String description){
    		this.bit = bit;
    		this.description = description;
    	}
    	
    	/**
    	 * Texts follow declaration order. For example, mask 0x24 (bits 2 and 5) gives the
    	 * FN_CONNECTION_LOST text, then a space, then the DEVICE_NOT_AUTHORIZED text.
    	 */
    	public static String getFatalDescription(int mask) {
    		List<String> activeDescriptions = new ArrayList<>();
    		
    		for (FatalStateDescription flag : FatalStateDescription.values()) {
    			if(hasBit(mask, flag.bit)) {
    				activeDescriptions.add(flag.description);
    			}   			
    		}
    		
    	    return String.join(" ", activeDescriptions);
    	}

    	/**
    	 * Java uses only the low five bits of the shift count, so bit should stay within 0-31.
    	 */
    	private static boolean hasBit(int mask, int bit) {
    		return (mask & (1 << bit)) != 0;
    	}
    }
}
